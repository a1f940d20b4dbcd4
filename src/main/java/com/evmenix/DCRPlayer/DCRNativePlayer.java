/*
 * Drives native playback for the open file. InitDCRPlayer creates a native player bound to the
 * file's handle and stores it. StartNativePlaying starts output from a frame and speed on the
 * file's active channels, GetPlayerPos and GetSkipToPos poll the native position, and
 * DeinitDCRPlayer releases the player. Failures come back as message strings rather than
 * exceptions.
 */
package com.evmenix.DCRPlayer;

import android.media.AudioTrack;

public class DCRNativePlayer
{
  /**
   * mfPlaySpeeed holds the requested speed and mfRealPlaySpeeed the file's value from
   * GetRealPlaySpeed; both stay 1.0 until the first start.
   */
  public float mfPlaySpeeed, mfRealPlaySpeeed;
  public long lToSeekFrame;
  private long m_lNativePlayer;

  private native long jniInitDCRPlayer(long lDCRFile, int cbOneVideoFr, int cbOneAudioFr);
  private native String jniGetPlayerErr(long lNativePlayer);
  private native void jniDeinitDCRPlayer(long lNativePlayer);

  private native long jniGetPlayerPos(long lNativePlayer);
  private native long jniGetSkipToPos(long lNativePlayer);

  public native static boolean jniInitOpenSL();
  private native String jniStartPlaying(long lNativePlayer, int nStream, long lToSeekFrame, float fSpeed, SpeechParams sp);

  public DCRNativePlayer()
  {
    lToSeekFrame = 0;
    mfPlaySpeeed = mfRealPlaySpeeed = 1.0F;
    m_lNativePlayer = 0;
  }
  
  public static boolean InitOpenSL()
  {
    boolean b;
    
    try
    {
      b = jniInitOpenSL();
    }
    catch (Throwable ex)
    {
      DCRFileJ.Prot("!!! InitOpenSL " + String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), ex.toString()));             
      b = false;
    }

    return b;
  }

  public final String InitDCRPlayer(DCRFileJ DCRFile)
  {
    String sErr;

    try
    {
      // This minimum buffer size for 16-bit mono at the file's rate is only logged; the native
      // init below always receives 2 and nBufSamples.
      int MinBufSizeSamples = AudioTrack.getMinBufferSize(
              DCRFile.GetPCMSampleRate(),
              android.media.AudioFormat.CHANNEL_OUT_MONO,
              android.media.AudioFormat.ENCODING_PCM_16BIT);

      DCRFileJ.ProtTitle(String.format("MinBufferSize (%dHz) = %d samples", DCRFile.GetPCMSampleRate(), MinBufSizeSamples));

      int nBufSamples = 2048;

      m_lNativePlayer = jniInitDCRPlayer(
              DCRFile.GetFileHandler(),
              2,
              nBufSamples
              );

      // A non-zero handle can still carry an error text; a zero handle gets the generic init
      // error.
      if (m_lNativePlayer != 0)
      {
        sErr = jniGetPlayerErr(m_lNativePlayer);
        if (sErr.length() > 0)
          return sErr;
      }
      else
        return MainApp.getAppContext().getString(R.string.err_init_dcr_player);
    }
    catch (Throwable ex)
    {
      sErr = String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), ex.toString()); 
      DCRFileJ.Prot("!!! InitDCRPlayer " + sErr);
      return sErr;
    }

    return "";
  }

  public final void DeinitDCRPlayer()
  {
    try
    {
      jniDeinitDCRPlayer(m_lNativePlayer);
      // The handle is cleared only when the native deinit did not throw.
      m_lNativePlayer = 0;
    }
    catch (Throwable ex)
    {
      DCRFileJ.Prot("!!! DeinitDCRPlayer " + String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), ex.toString()));                               
    }
  }

  /**
   * Returns "" when no file is open, so "" alone does not mean playback started, and the error text
   * when the native start throws.
   */
  public final String StartNativePlaying(long lSrcFrame, float fSpeed)
  {
    DCRFileJ DCRFile = MainApp.GetDCRFile();
    if (DCRFile == null)
      return "";

    int nVidChannel = DCRFile.GetActiveVidChannel();
    int nAudChannel = DCRFile.GetActiveAudChannel();

    mfPlaySpeeed = fSpeed;
    // The file supplies the adjusted speed for the requested one; both are kept for callers.
    mfRealPlaySpeeed = DCRFile.GetRealPlaySpeed(fSpeed);

    lToSeekFrame = lSrcFrame;

    // Applies the file's active video stream again before playback starts, then passes the active
    // audio channel to the native start.
    DCRFile.SetActiveVidStream(nVidChannel);
    
    String sErr = "";
    try
    {
      SpeechParams sp = Sett.m_Speech.GetSpeechParams();
      // The native start's own result string is returned unchanged, along with the current speech
      // settings.
      return jniStartPlaying(m_lNativePlayer, nAudChannel, lSrcFrame, fSpeed, sp);
    }
    catch (Throwable ex)
    {
      sErr = String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), ex.toString());
      DCRFileJ.Prot("!!! StartNativePlaying " + sErr);
    }

    return sErr;
  }

  public final long GetPlayerPos()
  {
    return jniGetPlayerPos(m_lNativePlayer);
  }
  
  public final long GetSkipToPos()
  {
    return jniGetSkipToPos(m_lNativePlayer);
  }
}
