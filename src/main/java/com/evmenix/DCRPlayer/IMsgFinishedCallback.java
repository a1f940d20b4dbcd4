package com.evmenix.DCRPlayer;

import android.app.DialogFragment;

/**
 * Implemented by the activity hosting a MsgBox; told which button closed it.
 */
public interface IMsgFinishedCallback
{
    void msgFinished(DialogFragment dialog, int nExitCode);
}
