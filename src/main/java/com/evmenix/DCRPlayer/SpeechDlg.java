/*
 * Shows a dialog of speech-processing switches and sliders, and applies each change immediately.
 * It edits a private copy of the shared SpeechParams, writes the copy back to Sett and persists
 * it, then restarts native playback at the current sample so the new values take effect.
 * SetDialogCtrls fills the controls from the shared values while a flag blocks the change
 * listeners from writing back. The only button closes the dialog, because edits are applied
 * immediately.
 */
package com.evmenix.DCRPlayer;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class SpeechDlg extends DlgBase implements SeekBar.OnSeekBarChangeListener, CheckBox.OnCheckedChangeListener
{
    /**
     * Set while controls are being filled in code: setChecked fires onCheckedChanged with no
     * from-user flag, so without this guard every fill would save settings and restart playback.
     */
    private boolean             mbInSetDlg = false;
    private CheckBox            mCheckAGC, mCheckNoise, mCheckTone;
    private SeekBar             mSeekBarNoise, mSeekBarTone;
    private TextView            mNoisePerc;
    private SpeechParams        mSP;

    @Override
    protected void onInitDialog(AlertDialog.Builder dlg, View v)
    {
        if(v == null)
            return;
        mCheckAGC       = (CheckBox)v.findViewById(R.id.check_agc);
        mCheckNoise     = (CheckBox)v.findViewById(R.id.check_noise);
        mSeekBarNoise   = (SeekBar)v.findViewById(R.id.noise_bar);
        mNoisePerc      = (TextView)v.findViewById(R.id.noise_perc);
        mCheckTone      = (CheckBox)v.findViewById(R.id.check_tone);
        mSeekBarTone    = (SeekBar)v.findViewById(R.id.tone_bar);

        // Populate controls
        mSeekBarNoise.setMax(100);
        // The tone slider runs from 0 to 24 and maps to a tone of -12 to +12 by subtracting 12.
        // The noise slider's 0 to 100 is a percentage of a 0 to 1 value.
        mSeekBarTone.setMax(24);

        mSeekBarNoise.setOnSeekBarChangeListener(this);
        mSeekBarTone.setOnSeekBarChangeListener(this);
        mCheckAGC.setOnCheckedChangeListener(this);
        mCheckNoise.setOnCheckedChangeListener(this);
        mCheckTone.setOnCheckedChangeListener(this);

        dlg.setTitle(R.string.speech_dlg_title);
        // Passing null removes the positive button.
        dlg.setPositiveButton(null, null);
        dlg.setNegativeButton(R.string.btn_close, null);

        SetDialogCtrls();
    }

    private void SetDialogCtrls()
    {
        mbInSetDlg = true;          // Avoid unnecessary loops in updating parameters

        // Read params
        mSP = Sett.m_Speech.GetSpeechParams();
        // Rounds to the nearest slider step, for example a noise of 0.8 gives 80.49, shown as 80,
        // and a tone of -3.0 gives 9.49, which becomes step 9.
        int nNoise = (int)(mSP.m_fNoise*100.f + 0.49f);
        int nTone  = (int)(mSP.m_fTone + 12.49f);

        // Set all controls
        mCheckAGC.setChecked(mSP.m_bAGC);
        mCheckNoise.setChecked(mSP.m_bNoise);
        mCheckTone.setChecked(mSP.m_bTone);
        mSeekBarNoise.setProgress(nNoise);
        mSeekBarTone.setProgress(nTone);
        mNoisePerc.setText(String.format("%d%%", nNoise));

        SetEnabling();

        mbInSetDlg = false;
    }

    private void ReadDialogCtrls()
    {
        if(mbInSetDlg)
            return;

        // Read all controls
        mSP.m_bAGC      = mCheckAGC.isChecked();
        mSP.m_bNoise    = mCheckNoise.isChecked();
        mSP.m_bTone     = mCheckTone.isChecked();
        mSP.m_fNoise    = mSeekBarNoise.getProgress() / 100.0f;
        mSP.m_fTone     = mSeekBarTone.getProgress()  - 12.0f;
        // The shared params are replaced only from this local copy, under SpeechParams' lock, and
        // then all settings are written.
        Sett.m_Speech.SetSpeechParams(mSP);
        Sett.WriteSett();

        // Update noise percent display
        int nNoise = (int)(mSP.m_fNoise*100.f + 0.49f);
        mNoisePerc.setText(String.format("%d%%", nNoise));

        // Restart playing to apply the new parameters
        DCRFileJ pFile = MainApp.GetDCRFile();
        DCRNativePlayer pPlayer = MainApp.GetNativePlayer();
        // Playback restarts only when both a file and a native player exist; otherwise the new
        // values are just stored.
        if(pFile != null && pPlayer != null)
            pPlayer.StartNativePlaying(pFile.GetCurrentSample(), Sett.m_fPlaySpeedLast);

        SetEnabling();
    }

    private void SetEnabling()
    {
        mSeekBarNoise.setEnabled(mCheckNoise.isChecked());
        mSeekBarTone.setEnabled(mCheckTone.isChecked());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean bFromUser)
    {
        // Slider moves made by setProgress in SetDialogCtrls are ignored here by the flag, and by
        // mbInSetDlg as well.
        if(bFromUser)                   // Only react to changes made by the user
            ReadDialogCtrls();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b)
    {
        ReadDialogCtrls();
    }
}
