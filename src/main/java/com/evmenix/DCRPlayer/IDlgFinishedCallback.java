package com.evmenix.DCRPlayer;

import android.app.DialogFragment;

/**
 * Told by DlgBase on every dismissal: -1 after an accepted OK, -3 otherwise.
 */
public interface IDlgFinishedCallback
{
    void dlgFinished(DialogFragment dialog, int nExitCode);
}
