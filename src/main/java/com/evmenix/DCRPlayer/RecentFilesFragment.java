/*
 * Lists the recent file paths in a ListView and opens a tapped one with
 * BMActivity.OpenDCRFileStatic. On success the path goes back as an OK result to the hosting
 * activity, or to its parent when the activity is embedded in another, and the activity finishes.
 * The window title is set the same way, on the parent's window when there is one.
 */
package com.evmenix.DCRPlayer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class RecentFilesFragment extends Fragment implements AdapterView.OnItemClickListener
{
    protected String mTitle;
    private String mFiles[];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.recent_files, container, false);

        int nCnt = Sett.m_RecentFiles.m_FileList.size();

        // Paths are copied once when the view is created, so click positions index this array
        // rather than the live list.
        mFiles = new String[nCnt];
        for (int i = 0; i < nCnt; i++)
        {
           mFiles[i] = Sett.m_RecentFiles.m_FileList.get(i).m_sFile;
        }

        // Get ListView object from xml
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        // Define a new Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mFiles);

        // Assign adapter to ListView
        listView.setAdapter(adapter);

        listView.setTextFilterEnabled(true);

        this.mTitle = getString(R.string.tab_title_recent);
        UpdateTitle();

        return view;
    }

    public final void UpdateTitle()
    {
        // Posting runs the title change after onCreateView has returned.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                if (getActivity().getParent() == null)
                    getActivity().getWindow().setTitle(mTitle);
                else
                    getActivity().getParent().getWindow().setTitle(mTitle);
            }
        });
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Activity activity = getActivity();
        try
        {
            // If the file fails to open, the activity stays open and no result is set.
            if (!BMActivity.OpenDCRFileStatic(activity, mFiles[position]))
                return;

            Intent intent = new Intent(activity.getApplicationContext(), BMActivity.class);
            intent.putExtra(BMActivity.FILE_EXPLORER_RES_IDENTIFIER, mFiles[position]);
            if (activity.getParent() == null)
                activity.setResult(Activity.RESULT_OK, intent);
            else
                activity.getParent().setResult(Activity.RESULT_OK, intent);
            activity.finish();

        }
        catch (Exception e)
        {
            // Any exception while opening or returning the result is shown in an error box instead
            // of propagating.
            Utils.MsgBoxErr(activity, String.format(getString(R.string.err_unexp_except), e.toString()));
        }
    }
}
