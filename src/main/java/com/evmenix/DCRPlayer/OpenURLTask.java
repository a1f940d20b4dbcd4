/*
 * Republishes the progress message every 200 ms while mRunning stays true. Returns false if
 * cancelled or interrupted, and true once mRunning becomes false.
 */
package com.evmenix.DCRPlayer;

public class OpenURLTask extends AsyncProgressTask
{
    OpenURLTask(String sTag, String sProgressMsg)
    {
        super(sTag, sProgressMsg);
    }

    protected Boolean doInBackground(Void... params) {
        while (mRunning)
        {
            if (isCancelled())
                return false;
            try
            {
                publishProgress(mProgressMessage);
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

}
