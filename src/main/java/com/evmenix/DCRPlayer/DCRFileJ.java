/*
 * Wraps a native handle to an opened recording, from a local file or a network URL, and keeps its
 * metadata and bookmark list on the Java side. A local open calls PostOpenDCRFileOrURL directly. A
 * URL open returns at once, and the caller polls CheckOpenURLStatus, which runs the same post-open
 * step once the native side reports no error. Most other methods pass the stored handle to a
 * native call, so they depend on a successful open. The open, network and bookmark paths catch
 * native throwables, log them through Prot and return a formatted message instead.
 */
package com.evmenix.DCRPlayer;

import android.widget.Toast;

import java.util.ArrayList;

public class DCRFileJ {
  /**
   * Native handle; 0 means nothing is open, which is what IsFileOpened tests. CloseDCRFile sets it
   * back to 0.
   */
  private long m_lDCRFile;
  
  /**
   * Video stream count read in the post-open step; GetVidChannel uses it as the upper bound for a
   * valid index.
   */
  public int m_nVidStreams;
  
  /**
   * Active audio channel, -1 for no audio; set from Sett.m_nAudStream through GetAudChannel after
   * each open.
   */
  public int m_nAudChannel;
  /**
   * Bit c is set when audio stream c exists; GetAudChannel tests it.
   */
  private int m_nChannelMask;
  private int m_nPCMSampleRate;
  
  /**
   * The current sample changes only through SetCurrentSample; the total is read from the native
   * side after open.
   */
  private long m_lCurrentSample, m_lTotalSamples;
  
  private String m_sFileName;

  public String m_sFileDate;
  public long m_lFileSize;
  /**
   * m_bRemote is false after OpenDCRFile and true after OpenDCRURL.
   */
  public boolean m_bReadOnly, m_bCreatedByLIR, m_bRemote; //Remote file will be open from network/remote server
  
  public int m_nVidChannel;
  public static final int DCR_MAX_VID_CHANNELS = 4;
  public static final int DCR_MAX_AUD_CHANNELS = 8;
  public static final int DCR_MAX_CASEF = 10;
  
  /**
   * Rebuilt by ReadBookmarks in native index order and cleared on open and close. GetBookmarks
   * hands out this same list, so callers see later rebuilds.
   */
  public final ArrayList<BMModel> m_bookmarks = new ArrayList<>();
  
  
  /**
   * -1 means no bookmark is selected.
   */
  public int m_nCurrBM = -1;
  
  
  public final void SetCurrentSample(long lSample){ m_lCurrentSample = lSample; }
  
  public final long GetFileHandler(){ return m_lDCRFile; }
  public final long GetTotalSamples(){ return m_lTotalSamples; }
  public final long GetCurrentSample(){ return m_lCurrentSample; }

  public final int GetPCMSampleRate(){ return m_nPCMSampleRate; }
  
  public final ArrayList<BMModel> GetBookmarks(){ return m_bookmarks; }
  
  public final String GetDCRFileName(){ return m_sFileName; }
  
  public final boolean IsFileOpened(){ return m_lDCRFile != 0; }
  
  /**
   * Falls back to 0 for any index that isn't an existing stream: with 3 streams, c = 2 gives 2,
   * while c = 3 or c = 5 gives 0.
   */
  public final int GetVidChannel(int c){ return c == 0 || (c < DCR_MAX_VID_CHANNELS && c < m_nVidStreams) ? c : 0; }
  /**
   * Returns -1 unless the mask has bit c set: with mask 0b101, c = 2 gives 2, c = 1 gives -1, and
   * c = 8 gives -1 before the mask is read.
   */
  public final int GetAudChannel(int c)
  {
    if (c == -1 || c >= DCR_MAX_AUD_CHANNELS)
      return -1; // no audio
    else
    {
      //Check if the stream with number 'c' exists
      if ((m_nChannelMask & (1 << c)) == 0)
        return -1;
      else
        return c;
    }
  }  
  public final int GetActiveVidChannel(){ return m_nVidChannel; }
  public final int GetActiveAudChannel(){ return m_nAudChannel; }
  public final int GetAudChannelMask(){ return m_nChannelMask; }

  public DCRFileJ()
  {
    m_lDCRFile = 0;
    m_lCurrentSample = m_lTotalSamples = 0;
    m_nCurrBM = -1;
  }

  public native static boolean jniInitFileProt(String sProtFolderPath);
  public native static int jniTestFunc(String sProtFolderPath, long val, boolean ret);
  public native static void jniProt(String s, boolean bTitle);
  
  public native long jniOpenDCRFile(String s);
  public native long jniOpenDCRURL(String url, String sTmpFile);
  public native void jniCloseDCRFile(long lDCRFile);
  public native String jniCheckOpenURL(long lDCRFile);
  public native String jniGetNetworkErr(long lDCRFile);
  public native int jniGetBufferingPerc(long lDCRFile);
  public native void jniAbortInetOps(long lDCRFile);

  public native static String jniSecToString(double d, int len, int fraction);
  public native String jniGetDCRFileErr(long lDCRFile);
  
  public native int jniBMGetNumb(long lDCRFile);
  public native int jniBMGetBMID(long lDCRFile, int bindex);
  public native int jniBMGetIcon(long lDCRFile, int nBMID);
  public native String jniBMGetBMNote(long lDCRFile, int nBMID);
  public native String jniBMGetBMPos(long lDCRFile, int nBMID);
  public native String jniBMGetBMSpeaker(long lDCRFile, int nBMID);
  public native String jniBMGetBMTime(long lDCRFile, int nBMID);
  public native long jniBMGetBMsample(long lDCRFile, int nBMID);
  public native String jniGetBMNoteWithNota(long lDCRFile, int nBMID);
  public native boolean jniSetBMNoteWithNota(long lDCRFile, int nBMID, String sNote);
  public native void jniSetSpeaker(long lDCRFile, int nBMID, String sSpeaker);
  public native int jniGetBMToSelForPos(long lDCRFile, long lPos, int bIntervalMode);
  public native boolean jniDelBM(long lDCRFile, int nBMID);
  public native int jniAddBM(long lDCRFile, long lSample);
  public native int jniReposBM(long lDCRFile, int nBMID, long lPos);
  public native boolean jniIsEditOpEnabled(long lDCRFile, int nBMID, boolean bInterval);
  public native int jniBMGetBMColor(long lDCRFile, int nBMID);
  
  public native long jniGetTotalSamples(long lDCRFile);
  public native long jniGetTotalBytes(long lDCRFile);
  public native String jniGetFileDate(long lDCRFile);
  public native int jniGetPCMSampleRate(long lDCRFile);
  public native boolean jniIsFileRO(long lDCRFile);
  public native boolean jniIsCreatedByLIR(long lDCRFile);

  public native int jniGetVideoStreamsNumb(long lDCRFile);
  public native String jniGetVidStreamFmt(long lDCRFile, int nStream);
  public native int jniGetVideoStreamSize(long lDCRFile, int nStream, boolean bW);
  public native String jniGetVideoErr(long lDCRFile, int nStream);
  public native int jniDecVideoForPos(long lDCRFile, int nStream, long lNewPos);
  public native void jniSetActiveVidStream(long lDCRFile, int nStream);

  public native int jniGetChannelsCount(long lDCRFile);
  public native int jniGetChannelMask(long lDCRFile);
  public native String jniGetChannelName(long lDCRFile, int nStream);

  public native String jniGetTimePosForSample(long lDCRFile, long lSample);
  public native String jniGetAudioFmtDescr(long lDCRFile);
  public native boolean jniCanEditNotes(long lDCRFile);

  public native String jniGetNotes(long lDCRFile);
  public native boolean jniSetNotesAndSave(long lDCRFile, String sNotes);
  public native float jniGetRealPlaySpeed(long lDCRFile, float fPlaySpeed);

  public final String OpenDCRFile(String fn)
  {
    // State is reset before the native call, so a failed open leaves no stale handle or bookmarks.
    // MainApp.m_sLWAFile is also cleared on each open.
    m_sFileName = fn; m_bookmarks.clear(); m_lDCRFile = 0;
    m_bRemote = false;
    MainApp.m_sLWAFile = "";

    String sErr = "";
    try
    {
      // A zero result with no native message is reported as err_open_file by the post-open step.
      m_lDCRFile = jniOpenDCRFile(fn);
    }
    catch (Throwable ex)
    {
      sErr = String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), ex.toString()); 
      Prot("!!! " + sErr);
      return sErr;
    }
    
    return PostOpenDCRFileOrURL();
  }
  
  public final String OpenDCRURL(String sURL, String sTmpFile)
  {
    m_sFileName = sURL; m_bookmarks.clear(); m_lDCRFile = 0;
    m_bRemote = true;    
    MainApp.m_sLWAFile = "";

    String sErr = "";
    try
    {
      // An empty return here only means the open was started; the outcome comes later from
      // CheckOpenURLStatus.
      m_lDCRFile = jniOpenDCRURL(sURL, sTmpFile);
      return "";
    }
    catch (Throwable ex)
    {
      sErr = String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), ex.toString()); 
      Prot("!!! " + sErr);
      return sErr;
    }
  }

  private String PostOpenDCRFileOrURL()
  {
    // A handle whose native side reports an error is closed, and that error text is kept. A zero
    // handle with no text gets the generic open error below.
    String sErr = m_lDCRFile != 0 ? jniGetDCRFileErr(m_lDCRFile) : "";    
    if (sErr.length() > 0) CloseDCRFile();
    
    if (m_lDCRFile == 0 && sErr.length() <= 0)
      sErr = MainApp.getAppContext().getString(R.string.err_open_file);

    try
    {
      // These reads run even after an error above; their values are returned to callers only
      // through the fields.
      m_lTotalSamples = jniGetTotalSamples(m_lDCRFile);
      m_lFileSize = jniGetTotalBytes(m_lDCRFile);
      m_sFileDate = jniGetFileDate(m_lDCRFile);
      m_nPCMSampleRate = jniGetPCMSampleRate(m_lDCRFile);
      m_bReadOnly = jniIsFileRO(m_lDCRFile);
      m_bCreatedByLIR = jniIsCreatedByLIR(m_lDCRFile);

      m_nVidStreams = jniGetVideoStreamsNumb(m_lDCRFile);

      m_nChannelMask = jniGetChannelMask(m_lDCRFile);

      // Saved stream choices go through the validators, so a stale setting falls back to video 0
      // or to no audio.
      m_nVidChannel = GetVidChannel(Sett.m_nVidStream);
      m_nAudChannel = GetAudChannel(Sett.m_nAudStream);
      
      // Applies the chosen video stream on the native side right after open.
      SetActiveVidStream(m_nVidChannel);

      // Bookmarks load only when nothing failed earlier; a bookmark failure then becomes the open
      // result.
      if (sErr.length() <= 0)
        sErr = ReadBookmarks();     
    }
    catch (Throwable ex)
    {
      sErr = String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), ex.toString()); 
      Prot("!!! " + sErr);
    }
    
    return sErr;
  }
  
  public final String CheckOpenURLStatus()
  {
    String sErr;
    
    try
    {
      // The native check returns an empty string once the remote open has finished without error.
      sErr = jniCheckOpenURL(m_lDCRFile);
    }
    catch (Throwable ex)
    {
      sErr = String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), ex.toString()); 
      Prot("!!! " + sErr);
      return sErr;
    }
    
    if (sErr.equals(""))
      return PostOpenDCRFileOrURL(); //No error. File could be open fine
    else
      return sErr;
  }
  
  public final String GetNetErr()
  {
    try
    {
      return jniGetNetworkErr(m_lDCRFile);
    }
    catch (Throwable ex)
    {
      Prot("!!! " + String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), ex.toString())); 
    }
    // A throw yields "", which callers cannot tell apart from no network error.
    return "";
  }
  
  public final int GetBufferingPerc()
  {
    try
    {
      return jniGetBufferingPerc(m_lDCRFile);
    }
    catch (Throwable ex)
    {
      Prot("!!! " + String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), ex.toString())); 
    }
    // -1 means the native query threw, not a buffering level.
    return -1;
  }
  
  public final void AbortInetOperations()
  {
    try
    {
      jniAbortInetOps(m_lDCRFile);
    }
    catch (Throwable ex)
    {
      Prot("!!! " + String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), ex.toString())); 
    }
  }

  public final String ReadBookmarks()
  {
    String sErr = "";

    try
    {
      // The native side lists bookmarks by index; each index maps to an ID, and every attribute is
      // then fetched by that ID.
      int nBMNumb = jniBMGetNumb(m_lDCRFile);

      // Cleared only after the count succeeds, so if the count throws, the previous list is kept.
      m_bookmarks.clear();
      for (int i = 0; i < nBMNumb; i++)
      {
        int nBMID = jniBMGetBMID(m_lDCRFile, i);

        m_bookmarks.add(
                new BMModel(nBMID, jniBMGetIcon(m_lDCRFile, nBMID),
                jniBMGetBMNote(m_lDCRFile, nBMID),
                jniBMGetBMSpeaker(m_lDCRFile, nBMID),
                jniBMGetBMPos(m_lDCRFile, nBMID),
                jniBMGetBMTime(m_lDCRFile, nBMID),
                jniBMGetBMColor(m_lDCRFile, nBMID)));
      }
    }
    catch (Throwable ex)
    {
      sErr = String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), ex.toString());
      Prot("!!! " + sErr);
    }

    return sErr;
  }

  public final void CloseDCRFile()
  {
    if (m_lDCRFile != 0)
    {
      try
      {
        jniCloseDCRFile(m_lDCRFile);
      }
      catch (Throwable ex)
      {
        // A failed close is logged and shown as a Toast; the handle is still zeroed below, so no
        // second close is attempted.
        String sErr = ex.toString();
        Prot("!!! Failed to close DCR file (" + sErr + ")");

        Toast.makeText(MainApp.getAppContext(), "JNI err: " + sErr, Toast.LENGTH_LONG).show();
      }

      m_lDCRFile = 0;
      m_bookmarks.clear();
    }

    // The name is cleared even when nothing was open.
    m_sFileName = "";
  }

  public final String GetDCRFileErr()
  {
    return jniGetDCRFileErr(m_lDCRFile);
  }

  public final int GetBMid(int n)
  {
    // Maps a list position to a bookmark ID: with 3 bookmarks, n = 3 or n = -1 gives -1.
    return n >= 0 && n < m_bookmarks.size() ? m_bookmarks.get(n).nID : -1;
  }

  public final String[] GetTimePosForSample(long lSample)
  {
    String sRes = jniGetTimePosForSample(m_lDCRFile, lSample);
    // Splits on a literal asterisk: "x*y" becomes {"x","y"}. String.split drops trailing empty
    // parts, so "x*" gives just {"x"}.
    return sRes.split("[*]");
  }

  public final long GetBMSample(int n)
  {
    // n is passed through unchanged in the bookmark ID position.
    return jniBMGetBMsample(m_lDCRFile, n);
  }

  public final String GetBMNoteWithNota(int nBookmarkID)
  {
    return jniGetBMNoteWithNota(m_lDCRFile, nBookmarkID);
  }

  public final boolean SetBMNoteWithNota(int nBMID, String sNote)
  {
    return jniSetBMNoteWithNota(m_lDCRFile, nBMID, sNote);
  }

  public final void SetSpeaker(int nBMID, String sSpeaker)
  {
    jniSetSpeaker(m_lDCRFile, nBMID, sSpeaker);
  }

  public final int GetBMToSelForPos(long lPos, int nInterval)
  {
    return jniGetBMToSelForPos(m_lDCRFile, lPos, nInterval);
  }

  public final int AddBM(long lSample)
  {
    return jniAddBM(m_lDCRFile, lSample);
  }

  public final int ReposBM(int nID, long lTime)
  {
    return jniReposBM(m_lDCRFile, nID, lTime);
  }

  public static String SecToString(double d, int len, int fraction)
  {
    return jniSecToString(d, len, fraction);
  }

  public final boolean DelBM(int nID)
  {
    return jniDelBM(m_lDCRFile, nID);
  }

  public final boolean IsEditOpEnabled(int nID, boolean bInterval)
  {
    return jniIsEditOpEnabled(m_lDCRFile, nID, bInterval);
  }

  public static boolean InitFileProt(String sProtFolderPath)
  {
    return jniInitFileProt(sProtFolderPath);
  }
  
  public static int TestNativeFunc(String str, long val, boolean ret)
  {
    return jniTestFunc(str, val, ret);
  }

  public static void ProtTitle(String s)
  {
    jniProt(s, true);
  }

  /**
   * Prot and ProtTitle both go to jniProt and differ only in the title flag, false here and true
   * there.
   */
  public static void Prot(String s)
  {
    jniProt(s, false);
  }

  public final String GetAudioFmtDescr()
  {
    return jniGetAudioFmtDescr(m_lDCRFile);
  }

  public final int GetAudioStreamsNumb()
  {
    return jniGetChannelsCount(m_lDCRFile);
  }

  public final String GetAudioStreamName(int nStream)
  {
    String sName = jniGetChannelName(m_lDCRFile, nStream);
    // An empty native name falls back to the prefix and a 1-based number, so stream 0 becomes the
    // prefix followed by " 1".
    return sName.length() > 0 ? sName : MainApp.getAppContext().getString(R.string.channel_name_pefix) + " " + (nStream + 1);
  }

  public final int GetVideoStreamsNumb()
  {
    return jniGetVideoStreamsNumb(m_lDCRFile);
  }

  public final String GetVidStreamFmt(int nStream)
  {
    return jniGetVidStreamFmt(m_lDCRFile, nStream);
  }

  public final int GetVideoStreamSize(int nStream, boolean bPixW)
  {
    return jniGetVideoStreamSize(m_lDCRFile, nStream, bPixW);
  }

  public final String GetVideoErr(int nStream)
  {
    return jniGetVideoErr(m_lDCRFile, nStream);
  }

  public final int DecVideoForPos(int nStream, long lNewTime)
  {
    return jniDecVideoForPos(m_lDCRFile, nStream, lNewTime);
  }

  public final void SetActiveVidStream(int nStream)
  {
    jniSetActiveVidStream(m_lDCRFile, nStream);
  }

  public final float GetRealPlaySpeed(float fPlaySpeed)
  {
    return jniGetRealPlaySpeed(m_lDCRFile, fPlaySpeed);
  }
  
  public final boolean CanEditNotes()
  {
    return jniCanEditNotes(m_lDCRFile);
  }
  
  public final String GetNotes()
  {
    return jniGetNotes(m_lDCRFile);
  }
  
  public final boolean SetNotesAndSave(String sNotes)
  {
    try
    {
      // Returns false when the native save throws, the same value as a reported failure.
      return jniSetNotesAndSave(m_lDCRFile, sNotes);
    }
    catch (Throwable ex)
    {
      Prot("!!! " + String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), ex.toString())); 
    }
    
    return false;
  }
}
