package com.evmenix.DCRPlayer;

/**
 * Receives an AsyncProgressTask's progress messages and its completion.
 */
public interface IProgressTracker
{
    void onProgress(String message);
    void onComplete();
}
