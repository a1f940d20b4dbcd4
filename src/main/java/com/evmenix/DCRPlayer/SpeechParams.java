/*
 * Holds the speech-processing switches and levels and moves them between SharedPreferences and
 * memory. The synchronized GetSpeechParams and SetSpeechParams copy all seven fields to or from a
 * separate instance under this object's lock. A caller can edit a copy without touching the shared
 * instance until it stores the copy back. The field initialisers double as the defaults used when
 * a key is absent.
 */
package com.evmenix.DCRPlayer;

import android.content.SharedPreferences;

public class SpeechParams
{
    public boolean 				m_bAGC = true;
    public boolean 				m_bVADforAGC = true;
    public boolean 				m_bNoise = true;
    public float           		m_fNoise = 0.8f;
    public boolean 				m_bTone = false;
    public float           		m_fTone = 0.0f;
    public boolean 				m_bUseLimiter = true;

	public final void ReadSpeechParamsFromPrefs(SharedPreferences set)
	{
		// If a read throws, for example because a key holds a different type, the error is logged.
		// Fields read before the failure keep their new values and the rest keep their old ones.
		try
		{
			m_bAGC        = set.getBoolean(Sett.SETT_KEY_SPEECH_USE_AGC, true);
			m_bVADforAGC  = set.getBoolean(Sett.SETT_KEY_SPEECH_USE_VAD, true);
			m_bNoise      = set.getBoolean(Sett.SETT_KEY_SPEECH_USE_NOISE, true);
			m_fNoise      = set.getFloat  (Sett.SETT_KEY_SPEECH_NOISE_VAL, 0.8f);
			m_bTone       = set.getBoolean(Sett.SETT_KEY_SPEECH_USE_TONE, false);
			m_fTone       = set.getFloat  (Sett.SETT_KEY_SPEECH_TONE_VAL, 0.0f);
            m_bUseLimiter = set.getBoolean(Sett.SETT_KEY_SPEECH_USE_LIM, true);
		}
		catch(Exception ex)
		{
			DCRFileJ.Prot("!!! ReadSpeechParamsFromPrefs: " + ex);
		}
	}

	/**
	 * Only stages the values on the given editor; the caller must apply or commit it.
	 */
	public final void WriteSpeechParamsToPrefs(SharedPreferences.Editor e)
	{
		e.putBoolean (Sett.SETT_KEY_SPEECH_USE_AGC,    m_bAGC);
		e.putBoolean (Sett.SETT_KEY_SPEECH_USE_VAD,    m_bVADforAGC);
		e.putBoolean (Sett.SETT_KEY_SPEECH_USE_NOISE,  m_bNoise);
		e.putFloat   (Sett.SETT_KEY_SPEECH_NOISE_VAL,  m_fNoise);
		e.putBoolean (Sett.SETT_KEY_SPEECH_USE_TONE,   m_bTone);
		e.putFloat   (Sett.SETT_KEY_SPEECH_TONE_VAL,   m_fTone);
        e.putBoolean (Sett.SETT_KEY_SPEECH_USE_LIM,    m_bUseLimiter);
	}

	public final synchronized SpeechParams GetSpeechParams()
	{
		// Returns a new instance, so callers such as the speech dialog can change the result
		// freely without affecting shared state.
		SpeechParams s = new SpeechParams();
		s.m_bAGC        = m_bAGC;
		s.m_bVADforAGC  = m_bVADforAGC;
		s.m_bNoise      = m_bNoise;
		s.m_fNoise      = m_fNoise;
		s.m_bTone       = m_bTone;
		s.m_fTone       = m_fTone;
		s.m_bUseLimiter = m_bUseLimiter;
		
		return s;
	}
	
	public final synchronized void SetSpeechParams(SpeechParams s)
	{
		m_bAGC        = s.m_bAGC; 
		m_bVADforAGC  = s.m_bVADforAGC; 
		m_bNoise      = s.m_bNoise; 
		m_fNoise      = s.m_fNoise; 
		m_bTone       = s.m_bTone; 
		m_fTone       = s.m_fTone; 
		m_bUseLimiter = s.m_bUseLimiter; 
	}
};
