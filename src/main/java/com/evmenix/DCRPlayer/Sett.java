/*
 * Keeps the app's persisted settings as static fields and copies them to and from the default
 * SharedPreferences. ReadSett must run before WriteSett or the recent-list helpers, because it
 * creates m_RecentFiles and m_RecentURLs, which those methods dereference. Recent URLs are stored
 * under indexed keys, from RecentURLs0 up to RecentURLs19. Speech options are delegated to a
 * SpeechParams instance that the static block creates before any read. Every change routed through
 * AddFileToRecent or AddURLToRecent rewrites the whole settings set at once.
 */
package com.evmenix.DCRPlayer;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class Sett
{
	public static final String SETT_KEY_LAST_USED_DIR 		    = "LastUsedDir";
	public static final String SETT_KEY_LAST_CHOOSE_FILE_TAB	= "FileTab";
	public static final String SETT_KEY_LAST_SEL_FILE_TAB       = "FileSelTab";
	public static final String SETT_KEY_RECENT_URLS             = "RecentURLs";
    public static final String SETT_KEY_VID_STREAM              = "VidStream";
    public static final String SETT_KEY_AUD_STREAM              = "AudStream";
    public static final String SETT_KEY_CURR_STEP               = "CurrStep";
    public static final String SETT_KEY_PLAY_SPEED_PREV         = "PlaySpeedPrev";
    public static final String SETT_KEY_PLAY_SPEED_LAST         = "PlaySpeedLast";
    public static final String SETT_KEY_BM_SCROLL               = "BMScroll";
    public static final String SETT_KEY_LAST_IS_URL             = "LastIsURL";
    public static final String SETT_KEY_LWA_URL                 = "LWAUrl";
    public static final String SETT_KEY_LWA_USR                 = "LWAUsr";
    public static final String SETT_KEY_LWA_PSW                 = "LWAPsw";
    public static final String SETT_KEY_SPEECH_USE_AGC          = "SpeechAGC";
    public static final String SETT_KEY_SPEECH_USE_VAD          = "SpeechVAD";
    public static final String SETT_KEY_SPEECH_USE_NOISE        = "SpeechNoise";
    public static final String SETT_KEY_SPEECH_NOISE_VAL        = "SpeechNoiseVal";
    public static final String SETT_KEY_SPEECH_USE_TONE         = "SpeechTone";
    public static final String SETT_KEY_SPEECH_TONE_VAL         = "SpeechToneVal";
    public static final String SETT_KEY_SPEECH_USE_LIM          = "SpeechLimiter";
	/**
	 * Caps both the number of indexed URL keys read and written and the size of m_RecentURLs.
	 */
	public static final int    MAX_RECENT_URLS 					= 20;
	/**
	 * Parallel to acStepNames: both arrays have 13 entries, and the entry at each index pairs a
	 * second count with its label, such as 300 and "5 min".
	 */
	public static final int[] adStepVals        = {1, 2, 5, 10, 30, 60, 120, 300, 600, 1800, 3600, 3*3600, 8*3600};
	public static final String[] acStepNames    = {"1 sec", "2 sec", "5 sec", "10 sec", "30 sec", "1 min", "2 min", "5 min",
														"10 min", "30 min", "1 hour", "3 hours", "8 hours"};
    public static final float[] afSpeeds        = {0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.2f, 1.4f, 1.6f, 2.0f, 2.5f, 3.0f};

	/**
	 * Created once and reused by every WriteSett call, so each call overwrites the same keys and
	 * applies them together.
	 */
	private static SharedPreferences.Editor m_Editor;
    private static SharedPreferences m_Prefs;
	public static String			m_LastUsedDir;
	public static int	    		m_FileChooseTab;
	public static String			m_sFileSelTab;
	public static RecentFiles		m_RecentFiles;
	public static ArrayList<String> m_RecentURLs;
    public static int               m_nVidStream;
    public static int               m_nAudStream;
    public static int               m_nCurrStep;
    public static float             m_fPlaySpeedPrev;
    public static float             m_fPlaySpeedLast;
    public static boolean           m_bBMScroll;
    /**
     * Persisted so the app can tell whether its last opened item came from the recent-files list
     * or from a URL.
     */
    public static boolean           m_bLastIsURL;       // If last opened object is URL
    public static String            m_sLWAURL, m_sLWAUser, m_sLWAPsw;
	public static SpeechParams 		m_Speech;

	public static void ReadSett()
	{
        if(m_Prefs == null)
            m_Prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext());

        m_LastUsedDir   = m_Prefs.getString(SETT_KEY_LAST_USED_DIR, "");
        m_FileChooseTab = m_Prefs.getInt(SETT_KEY_LAST_CHOOSE_FILE_TAB, 0);
        m_sFileSelTab   = m_Prefs.getString(SETT_KEY_LAST_SEL_FILE_TAB, FileSelActivity.TAB_ID_BROWSE);

		m_RecentFiles = new RecentFiles();
		m_RecentFiles.ReadRecentFilesFromPrefs(m_Prefs);
		m_RecentURLs = new ArrayList<String>(MAX_RECENT_URLS);

		// Reading stops at the first empty or missing key, so the list holds only the leading run
		// of non-empty URLs. For example, if RecentURLs0 and RecentURLs1 are set and RecentURLs2
		// is empty, 2 URLs are loaded even when a later key still has a value.
		for(int n = 0; n < MAX_RECENT_URLS; n++)
		{
			String cs = m_Prefs.getString(SETT_KEY_RECENT_URLS + Integer.toString(n), "");
			if(cs.length() <= 0)
				break;
			m_RecentURLs.add(cs);
		}

        m_nVidStream = m_Prefs.getInt(SETT_KEY_VID_STREAM, 0);
        m_nAudStream = m_Prefs.getInt(SETT_KEY_AUD_STREAM, -1);
        m_nCurrStep = m_Prefs.getInt(SETT_KEY_CURR_STEP, 10);
        // Works because the static block has already created m_Speech. Values missing from the
        // preferences fall back to the defaults passed here.
        m_Speech.ReadSpeechParamsFromPrefs(m_Prefs);
        m_fPlaySpeedPrev = m_Prefs.getFloat(SETT_KEY_PLAY_SPEED_PREV, 1.4f);
        m_fPlaySpeedLast = m_Prefs.getFloat(SETT_KEY_PLAY_SPEED_LAST, 1.0f);
        m_bBMScroll = m_Prefs.getBoolean(SETT_KEY_BM_SCROLL, true);
        m_bLastIsURL = m_Prefs.getBoolean(SETT_KEY_LAST_IS_URL, false);
        m_sLWAURL = m_Prefs.getString(SETT_KEY_LWA_URL, "");
        m_sLWAUser = m_Prefs.getString(SETT_KEY_LWA_USR, "");
        m_sLWAPsw = m_Prefs.getString(SETT_KEY_LWA_PSW, "");
	}

	public static void WriteSett()
	{
        if(m_Prefs == null)
            m_Prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext());
		if(m_Editor == null)
			m_Editor = m_Prefs.edit();

        m_Editor.putString (Sett.SETT_KEY_LAST_USED_DIR,           m_LastUsedDir);
        m_Editor.putInt    (Sett.SETT_KEY_LAST_CHOOSE_FILE_TAB,    m_FileChooseTab);
        m_Editor.putString (Sett.SETT_KEY_LAST_SEL_FILE_TAB,       m_sFileSelTab);
		
		m_RecentFiles.WriteRecentFilesToPrefs(m_Editor);

        m_Editor.putInt (Sett.SETT_KEY_VID_STREAM,          m_nVidStream);
        m_Editor.putInt (Sett.SETT_KEY_AUD_STREAM,          m_nAudStream);
        m_Editor.putInt (Sett.SETT_KEY_CURR_STEP,           m_nCurrStep);
        m_Speech.WriteSpeechParamsToPrefs(m_Editor);

		// All 20 keys are written each time, and slots past the list's end get "", so a shortened
		// list cannot leave old URLs behind. For example, with 3 URLs, keys 3 to 19 are blanked
		// and ReadSett stops at key 3.
		int nSize = m_RecentURLs.size();
		for(int n = 0; n < MAX_RECENT_URLS; n++)
		{
			String cs = n < nSize ? m_RecentURLs.get(n) : null;
			if(cs != null && cs.length() > 0)
                m_Editor.putString(Sett.SETT_KEY_RECENT_URLS + Integer.toString(n), cs);
			else
                m_Editor.putString(Sett.SETT_KEY_RECENT_URLS + Integer.toString(n), "");
		}

        m_Editor.putFloat(SETT_KEY_PLAY_SPEED_PREV, m_fPlaySpeedPrev);
        m_Editor.putFloat(SETT_KEY_PLAY_SPEED_LAST, m_fPlaySpeedLast);
        m_Editor.putBoolean(SETT_KEY_BM_SCROLL, m_bBMScroll);
        m_Editor.putBoolean(SETT_KEY_LAST_IS_URL, m_bLastIsURL);
        m_Editor.putString (SETT_KEY_LWA_URL, m_sLWAURL);
        m_Editor.putString (SETT_KEY_LWA_USR, m_sLWAUser);
        m_Editor.putString (SETT_KEY_LWA_PSW, m_sLWAPsw);
		
		// apply() commits the edits to memory at once and writes them to storage asynchronously,
		// without blocking the caller.
		m_Editor.apply();
	}

	public static void AddFileToRecent(String cPath)
	{
        m_bLastIsURL = false;
		m_RecentFiles.AddFileToRecent(cPath);
		WriteSett();
	}

	public static void AddURLToRecent(String cURL)
	{
        // The flag is set before the empty check, so a null or empty URL still marks the last item
        // as a URL, though nothing is written in that case.
        m_bLastIsURL = true;
        if(cURL == null || cURL.length() <= 0)
			return;
	
		// The match ignores case, and the new spelling replaces the old one. Only the first match
		// is removed, and the loop breaks right after removal so iteration does not continue over
		// the changed list.
		for(String s : m_RecentURLs)		// First remove the URL if already present inside the list
		{
			if(s.compareToIgnoreCase(cURL) == 0)
			{
				m_RecentURLs.remove(s);
				break;
			}
		}
		// A new URL on a full list of 20 drops the oldest entry at the end. A URL already present
		// has just been removed, so the list is below the cap and nothing else is dropped.
		if(m_RecentURLs.size() >= MAX_RECENT_URLS)
			m_RecentURLs.remove(m_RecentURLs.size() - 1);
		m_RecentURLs.add(0, cURL);
		WriteSett();
	}
	
	static
	{
		m_Speech = new SpeechParams();
	}
};
