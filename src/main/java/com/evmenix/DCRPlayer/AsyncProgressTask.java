/*
 * Base for background jobs that report text progress and a Boolean result to an IProgressTracker.
 * The tracker can be detached and reattached while the task runs. setProgressTracker replays the
 * last message, and the completion if it has already happened, so a late tracker does not miss
 * either. Cancelling or finishing drops the tracker, so no callback reaches it afterwards.
 */
package com.evmenix.DCRPlayer;

import android.os.AsyncTask;

public abstract class AsyncProgressTask extends AsyncTask<Void, String, Boolean>
{
    /**
     * Volatile so that clearing it through EndTask on one thread is seen by a thread that reads
     * it.
     */
    protected volatile boolean mRunning = true;
    private final String mTag;
    /**
     * Stays null until onPostExecute, which is how setProgressTracker knows whether the task has
     * finished.
     */
    private Boolean mResult;
    protected String mProgressMessage;
    private IProgressTracker mProgressTracker;

    public String getTaskTag() { return mTag; }
    public final void EndTask() { mRunning = false; }

    public AsyncProgressTask(String tag, String progressMessage){
        mTag = tag;
        mProgressMessage = progressMessage;
    }

    public void setProgressTracker(IProgressTracker progressTracker){
        mProgressTracker = progressTracker;
        if(progressTracker != null){
            mProgressTracker.onProgress(mProgressMessage);
            if(mResult != null)
                mProgressTracker.onComplete();
        }
    }

    @Override
    protected void onCancelled() {
        mProgressTracker = null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        // Only the first value is kept, and it becomes the message replayed to the next tracker.
        mProgressMessage = values[0];
        if(mProgressTracker != null && !isCancelled())
            mProgressTracker.onProgress(mProgressMessage);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mResult = result;
        if(mProgressTracker != null)
            mProgressTracker.onComplete();
        // The tracker is notified once and then released, so the finished task holds no reference
        // to it.
        mProgressTracker = null;
    }
}
