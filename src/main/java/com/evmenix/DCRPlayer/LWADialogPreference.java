/*
 * Each time the dialog opens, onBindDialogView fills three text fields from the shared
 * preferences, and onDialogClosed writes them back only when the positive button closed it.
 */
package com.evmenix.DCRPlayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * Edits the LWA server address, user and password, stored under Sett's keys. Only these three
 * keys are written, so the other settings changed on the same screen stay as they are.
 */
public class LWADialogPreference extends DialogPreference
{
    /**
     * Set in onBindDialogView and read in onDialogClosed, so they refer to the views of the dialog
     * being shown.
     */
    private EditText m_etURL, m_etUser, m_etPsw;

    public LWADialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setDialogLayoutResource(R.layout.lwa_pref_dlg);
        setPositiveButtonText(R.string.btn_ok);
        setNegativeButtonText(R.string.btn_cancel);
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        SharedPreferences prefs = getSharedPreferences();
        m_etURL = (EditText)view.findViewById(R.id.lwa_url_edt);
        m_etUser = (EditText)view.findViewById(R.id.lwa_usr_edt);
        m_etPsw = (EditText)view.findViewById(R.id.lwa_psw_edt);
        m_etURL.setText(prefs.getString(Sett.SETT_KEY_LWA_URL, ""));
        m_etUser.setText(prefs.getString(Sett.SETT_KEY_LWA_USR, ""));
        // A key never saved shows as an empty field.
        m_etPsw.setText(prefs.getString(Sett.SETT_KEY_LWA_PSW, ""));
    }

    @Override
    protected void onDialogClosed(boolean bPositive)
    {
        super.onDialogClosed(bPositive);
        // Cancel leaves the stored values untouched.
        if (!bPositive)
            return;
        // The URL and user are trimmed, but the password is stored exactly as typed, spaces
        // included; apply writes in the background.
        getSharedPreferences().edit()
            .putString(Sett.SETT_KEY_LWA_URL, m_etURL.getText().toString().trim())
            .putString(Sett.SETT_KEY_LWA_USR, m_etUser.getText().toString().trim())
            .putString(Sett.SETT_KEY_LWA_PSW, m_etPsw.getText().toString())
            .apply();
    }
}
