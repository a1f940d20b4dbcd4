package com.evmenix.DCRPlayer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row per found file: its name and its values under the four column heads of lwa_search.
 */
public class LWAListAdapter extends ArrayAdapter<LWASearchParams.LWAFile>
{
  private static final int[] s_aColIds = {R.id.lwa_col1, R.id.lwa_col2, R.id.lwa_col3, R.id.lwa_col4};
  private final Activity m_Context;

  public LWAListAdapter(Activity context, ArrayList<LWASearchParams.LWAFile> files)
  {
    super(context, R.layout.lwa_row, files);
    m_Context = context;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View row = convertView;
    if (row == null)
      row = m_Context.getLayoutInflater().inflate(R.layout.lwa_row, parent, false);
    LWASearchParams.LWAFile f = getItem(position);
    ((TextView)row.findViewById(R.id.lwa_name)).setText(f.sName);
    // A column is shown only where the file has a value for that case field, as the heads are.
    for (int i = 0; i < s_aColIds.length; i++)
    {
      TextView tv = (TextView)row.findViewById(s_aColIds[i]);
      tv.setVisibility(i < f.asCaseVals.length ? View.VISIBLE : View.GONE);
      tv.setText(i < f.asCaseVals.length ? f.asCaseVals[i] : "");
    }
    return row;
  }
}
