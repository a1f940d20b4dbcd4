/*
 * Lists the non-empty recent URLs from Sett and opens either a tapped entry or one typed into a
 * dialog. OpenURL starts the open on a DCRFileJ, parks it in MainApp as the pending URL, and hands
 * an OpenURLTask to the activity's AsyncTaskManager. The task's progress steps call
 * onProgressStep, which polls the pending file until it reports success or an error. On success
 * the file goes to BMActivity, the URL moves to the top of the recent list and the activity
 * finishes with RESULT_OK. On failure or cancellation the pending URL is closed and cleared from
 * MainApp.
 */
package com.evmenix.DCRPlayer;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

public class RecentURLsFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener,
							IDlgFinishedCallback, AsyncTaskListener
{
    public static final String TAG_OPEN_URL_DLG = "openurldlg";
    public static final String TASK_TAG_RECENT_URL = "recenturl";
    /**
     * Holds the same strings, in the same order, as the list adapter, so a clicked position
     * indexes straight into this array.
     */
    private String[] mURLs;
    protected String mTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.url_list, container, false);

        Button v = (Button)view.findViewById(R.id.open_url);
        v.setOnClickListener(this);

        // A first pass counts the usable entries so the array can be sized exactly, and a second
        // pass fills it, skipping null and empty slots.
        int nEnabledURLs = 0;
        for(String cs : Sett.m_RecentURLs)
            if(cs != null && cs.length() > 0)
                nEnabledURLs++;
        mURLs = new String[nEnabledURLs];
        int n = 0;
        for(String cs : Sett.m_RecentURLs)
            if(cs != null && cs.length() > 0)
                mURLs[n++] =  cs;
        ListView lst = (ListView)view.findViewById(android.R.id.list);
        lst.setOnItemClickListener(this);
        lst.setAdapter(new ArrayAdapter<String>(getActivity(),
                                 android.R.layout.simple_list_item_1, mURLs));
        lst.setTextFilterEnabled(true);

        mTitle = getString(R.string.tab_title_url);
        UpdateTitle();

        // A new manager is built each time the view is created, and it takes over any task
        // retained across a configuration change, so an open in progress keeps reporting to this
        // fragment.
        FileSelActivity a = (FileSelActivity)getActivity();
        a.mURLAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
        a.mURLAsyncTaskManager.handleRetainedTask(getActivity().getLastNonConfigurationInstance());

		return view;
	}

    public final void UpdateTitle()
    {
        // Posted rather than run directly, so the title is set after the current message has been
        // handled. When the activity is hosted inside a parent, the parent's window title is the
        // one changed.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if(getActivity().getParent() == null)
                    getActivity().getWindow().setTitle(mTitle);
                else
                    getActivity().getParent().getWindow().setTitle(mTitle);
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.open_url)
            DlgBase.showDlg(getActivity(), this, TAG_OPEN_URL_DLG, R.layout.url_open_dlg, OpenURLDlg.class);
    }

    @Override
    public void dlgFinished(DialogFragment dlg, int nBtnId)
    {
        String cTag = dlg.getTag();
        // Only the positive button on a dialog with a known tag opens a URL; cancelling or closing
        // does nothing.
        if(nBtnId != DialogInterface.BUTTON_POSITIVE || cTag == null)
            return;
        if(cTag.equals(TAG_OPEN_URL_DLG))
        {
            OpenURL(((OpenURLDlg)dlg).mURL);
            return;
        }
    }

    @Override
    public void onProgressStep(AsyncProgressTask task, String cState)
    {
        // Called repeatedly while the task runs; the pending file in MainApp is the shared state
        // between OpenURL and this poll.
        DCRFileJ pFile = MainApp.GetDCRURL();
        FileSelActivity a = (FileSelActivity)getActivity();
        if(a == null)
            return;
        // The pending URL is already gone, for example after onTaskComplete closed it, so the task
        // is stopped with nothing left to check.
        if(pFile == null)
        {
            a.mURLAsyncTaskManager.onComplete();
            if(task != null)
            {
                task.EndTask();
                task.cancel(true);
            }
            return;
        }

        String csErr = pFile.CheckOpenURLStatus();
        // The status "*" means the open is still in progress, so this step returns and the next
        // step polls again.
        if(csErr.equals("*"))
            return;

        // End the task
        a.mURLAsyncTaskManager.onComplete();
        task.EndTask();
        task.cancel(true);

        if(csErr.equals(""))           // Success
        {
            // Clearing the pending URL before the hand-off means onTaskComplete, if it runs
            // afterwards, finds nothing to close, and the file now held by BMActivity stays open.
            MainApp.SetDCRURL(null);
            if(!BMActivity.SetDCRFileStatic(getActivity(), pFile))
            {
                return;
            }

            // The stored name comes from the opened file rather than the typed text.
            // AddURLToRecent also persists all settings.
            Sett.AddURLToRecent(pFile.GetDCRFileName());

            Intent intent = new Intent(getActivity().getApplicationContext(), BMActivity.class);
            // An empty identifier is sent. The result goes to the parent activity when there is
            // one, so the activity that launched the host receives it.
            intent.putExtra(BMActivity.FILE_EXPLORER_RES_IDENTIFIER, "");
            if(getActivity().getParent() == null)
                    getActivity().setResult(Activity.RESULT_OK, intent);
            else
                getActivity().getParent().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
            return;
        }

        // On error close the URL and show the message
        MainApp.CloseDCRURL();
        MainApp.SetDCRURL(null);
        Utils.MsgBoxErr(getActivity(), csErr);
    }

    @Override
    public void onTaskComplete(AsyncProgressTask task)
    {
        // Covers cancellation that did not pass through onProgressStep, so a half-opened URL is
        // not left in MainApp.
        if(task == null || task.isCancelled())
        {
            if(MainApp.GetDCRURL() != null)
            {
                MainApp.CloseDCRURL();
                MainApp.SetDCRURL(null);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int nItInd, long l)
    {
        OpenURL(mURLs[nItInd]);
    }

    protected void OpenURL(String csURL)
    {
            // An empty temporary file name or a library-load error ends the attempt before any URL
            // is opened. Only the library and URL errors are shown to the user.
            DCRFileJ.Prot(String.format("Open URL [%s]", csURL));

            String csTmpFile = Utils.GetTmpFileName(getActivity());
            if(csTmpFile == null)
                return;

            // Load libs
            String csErr = LibLoader.LoadLibs();

            // Open the URL
            DCRFileJ pDCRFile = new DCRFileJ();
            if(csErr.length() > 0)
            {
                Utils.MsgBoxErr(getActivity(), csErr);
                return;
            }

            csErr = pDCRFile.OpenDCRURL(csURL, csTmpFile);
            if(csErr.length() > 0)
            {
                Utils.MsgBoxErr(getActivity(), csErr);
                return;
            }

            // Stored before the task starts, because onProgressStep reads the file back from
            // MainApp rather than from this method.
            MainApp.SetDCRURL(pDCRFile);

        FileSelActivity a = (FileSelActivity)getActivity();
        a.mURLAsyncTaskManager.setupTask(new OpenURLTask(TASK_TAG_RECENT_URL, getString(R.string.opening_dlg_progress)));
    }
}
