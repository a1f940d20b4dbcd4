/*
 * Receives each progress message of an AsyncProgressTask and its completion or cancellation.
 */
package com.evmenix.DCRPlayer;

public interface AsyncTaskListener{
    void onProgressStep(AsyncProgressTask pTask, String message);
    void onTaskComplete(AsyncProgressTask pTask);
}
