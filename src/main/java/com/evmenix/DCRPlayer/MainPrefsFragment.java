/*
 * Builds the settings screen in code: three checkboxes and one LWADialogPreference, each stored
 * under a Sett key in the preference manager's SharedPreferences. The fragment listens for changes
 * only between onResume and onPause. Its change handler is empty, so saving is left to the
 * preferences themselves.
 */
package com.evmenix.DCRPlayer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;

public class MainPrefsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public MainPrefsFragment()
    {
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without a preference manager no screen is set and the fragment shows nothing.
        if (getPreferenceManager() == null)
            return;
        Activity activity = getActivity();

        PreferenceScreen rootPrefScreen = getPreferenceManager().createPreferenceScreen(MainApp.getAppContext());

        // LWADialogPreference is built with the activity, since it opens a dialog; with no
        // activity attached, no screen is set at all.
        if (activity != null && rootPrefScreen != null)
        {
            CheckBoxPreference checkBoxPref = new CheckBoxPreference(MainApp.getAppContext());
            // The key names the SharedPreferences entry this checkbox reads and writes.
            checkBoxPref.setKey(Sett.SETT_KEY_BM_SCROLL);
            checkBoxPref.setTitle(R.string.prefs_tit_scroll_bm);
            checkBoxPref.setSummary(R.string.prefs_sum_scroll_bm);

            rootPrefScreen.addPreference(checkBoxPref);

            checkBoxPref = new CheckBoxPreference(MainApp.getAppContext());
            checkBoxPref.setKey(Sett.SETT_KEY_SPEECH_USE_VAD);
            checkBoxPref.setTitle(R.string.prefs_tit_vad);
            checkBoxPref.setSummary(R.string.prefs_sum_vad);

            rootPrefScreen.addPreference(checkBoxPref);

            checkBoxPref = new CheckBoxPreference(MainApp.getAppContext());
            checkBoxPref.setKey(Sett.SETT_KEY_SPEECH_USE_LIM);
            checkBoxPref.setTitle(R.string.prefs_tit_limiter);
            checkBoxPref.setSummary(R.string.prefs_sum_limiter);

            rootPrefScreen.addPreference(checkBoxPref);

            LWADialogPreference lwaUrlPref = new LWADialogPreference(activity, null);
            lwaUrlPref.setKey(Sett.SETT_KEY_LWA_URL);
            lwaUrlPref.setTitle(R.string.prefs_tit_lwa);
            lwaUrlPref.setSummary(R.string.prefs_sum_lwa);
            lwaUrlPref.setDialogTitle(R.string.prefs_tit_lwa); // Устанавливаем заголовок диалога
            rootPrefScreen.addPreference(lwaUrlPref);

            setPreferenceScreen(rootPrefScreen);
        }
    }

    /**
     * Registration here is paired with the unregister in onPause, so the listener never outlives
     * the visible fragment.
     */
    public void onResume()
    {
        super.onResume();
        PreferenceScreen screen = getPreferenceScreen();
        SharedPreferences prefs = null;
        if (screen != null)
            prefs = screen.getSharedPreferences();
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    public void onPause()
    {
        super.onPause();
        PreferenceScreen screen = getPreferenceScreen();
        SharedPreferences prefs = null;
        if (screen != null)
            prefs = screen.getSharedPreferences();
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
         super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Does nothing: each change is already persisted by the preference that made it.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String s)
    {
    }

}
