package com.evmenix.DCRPlayer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Runs one AsyncProgressTask behind a cancelable progress dialog and forwards progress and
 * completion to the listener.
 */
public class AsyncTaskManager implements IProgressTracker, DialogInterface.OnCancelListener
{
    private final Context mCtx;
    private ProgressDialog mProgressDialog = null;
    private AsyncProgressTask mAsyncTask;
    private final AsyncTaskListener mTaskListener;

    public AsyncTaskManager(Context ctx, AsyncTaskListener taskListener){
        mCtx = ctx;
        mTaskListener = taskListener;
    }

    public void setupTask(AsyncProgressTask task){
        DCRFileJ.Prot("setupTask: " + task.getTaskTag());
        mProgressDialog = new ProgressDialog(mCtx);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(this);

        mAsyncTask = task;
        // This calls onProgress at once, which shows the dialog only if mAsyncTask is already set,
        // so keep this order. That first step may complete the task and even set up another one.
        task.setProgressTracker(this);

        if(mAsyncTask == task)
            task.execute();
    }

    public void onProgress(String message){
        if (mAsyncTask != null) {
            if(!mProgressDialog.isShowing())
                mProgressDialog.show();
        }
        mProgressDialog.setMessage(message);
        mTaskListener.onProgressStep(mAsyncTask, message);
    }

    public void onCancel(DialogInterface dialog){
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
        // On cancel, completion is reported here. The task's onCancelled drops its tracker, so
        // onComplete does not follow.
        mTaskListener.onTaskComplete(mAsyncTask);
        mAsyncTask = null;
    }

    @Override
    public void onComplete() {
        DCRFileJ.Prot("onComplete: " + (mAsyncTask != null ? mAsyncTask.getTaskTag() : "null"));
        // When the task is complete, dismiss the progress dialog.
        mProgressDialog.dismiss();
        mTaskListener.onTaskComplete(mAsyncTask);
        mAsyncTask = null;
    }

    /**
     * Detaches the task from this manager and closes its dialog, so it keeps running without one.
     * Pass the result to handleRetainedTask on the next manager.
     */
    public Object retainTask(){
        if (mAsyncTask != null) {
            mAsyncTask.setProgressTracker(null);
            mProgressDialog.dismiss();
        }
        return mAsyncTask;
    }

    public void handleRetainedTask(Object retained){
        if(retained instanceof AsyncProgressTask){
            mAsyncTask = (AsyncProgressTask)retained;
            DCRFileJ.Prot("handleRetainedTask: " + mAsyncTask.getTaskTag());
            mProgressDialog = new ProgressDialog(mCtx);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(this);
            // Reattaching shows the dialog with the last message, or completes at once if the task
            // already finished.
            mAsyncTask.setProgressTracker(this);
        }
    }

    public boolean isWorking(){
        return mAsyncTask != null;
    }
}
