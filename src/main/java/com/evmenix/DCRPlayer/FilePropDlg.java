/*
 * Fills a property table for the loaded DCR file and lets the user edit its notes. onInitDialog
 * finds the table and the notes field. FillDlg then writes name, location, size, duration, date
 * and audio details into fixed rows and appends rows for each video stream. Notes are shown with
 * LF line ends and turned back into CRLF in checkUserInput, which saves them only when they differ
 * from the file's notes and the file is not read-only. With no file loaded, the table stays
 * unfilled and input checks pass.
 */
package com.evmenix.DCRPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;

/**
 * a class "FilePropDlg" shows the dialog which displays the file properties.
 */

public class FilePropDlg extends DlgBase
{
  private TableLayout mTable;
  private EditText mNotes;

  @Override
  protected void onInitDialog(AlertDialog.Builder builder, View vRoot)
  {
    if (vRoot!=null)
    {
      mTable=(TableLayout)vRoot.findViewById(R.id.tbl_prop);
      mNotes=(EditText)vRoot.findViewById(R.id.file_notes);
    }

    FillDlg();
    builder.setTitle(R.string.fileprop_dlg_title);
  }

  private void FillDlg()
  {
    DCRFileJ f=MainApp.GetDCRFile();
    if (f==null)
      return;

    String s;
    s=f.GetDCRFileName();
    // Stays null for a remote file, which selects the remote branches for name, location and date
    // below.
    File fl=null;
    if (!f.m_bRemote)
    {
      fl=new File(s);
    }
    // For a remote file, when m_sLWAFile is set it goes on the first line and the file name on the
    // second.
    if (f.m_bRemote && !MainApp.m_sLWAFile.isEmpty())
      s=MainApp.m_sLWAFile+"\n"+s;
    try
    {
      TextView tv=(TextView)mTable.findViewById(R.id.prop_filename);
      TextView tvLoc=(TextView)mTable.findViewById(R.id.prop_location);
      if (fl==null)
      {
        tv.setText(s);
        tvLoc.setText("-");
      }
      else
      {
        tv.setText(fl.getName());
        tvLoc.setText(fl.getParent());
      }
    }
    catch (Exception ex) {}
    // Whole megabytes by integer division, e.g. 3670016 bytes gives 3.
    long lSize=f.m_lFileSize/(1024*1024);
    // Hundredths of a megabyte, rounded, e.g. 1572864 bytes gives lSize 1 and a remainder of
    // 524288, so lDec is 50. A remainder that rounds up to 100 carries into lSize.
    long lDec=(long)((f.m_lFileSize % (1024*1024))*100.0/(1024*1024)+0.49999);
    if (lDec==100)
    {
      lSize++;
      lDec=0;
    }
    DecimalFormatSymbols ds=new DecimalFormatSymbols();
    ds.setGroupingSeparator(' ');
    // Groups digits in threes with spaces, so 1572864 prints as 1 572 864. This exact byte count
    // is shown beside the rounded megabytes.
    DecimalFormat df= new DecimalFormat("###,###.###",ds);
    s=df.format(f.m_lFileSize);
    TextView tv=(TextView)mTable.findViewById(R.id.prop_size);
    String sTempl=getString(R.string.file_size_templ);
    String sVal=String.format(sTempl,(int)lSize,(int)lDec,s);
    tv.setText(sVal);
    // Duration in seconds is total samples divided by the PCM sample rate, e.g. 441000 samples at
    // 44100 Hz gives 10 seconds.
    double dDur=(double)f.GetTotalSamples()/(double)f.GetPCMSampleRate();
    String sDur=DCRFileJ.SecToString(dDur,0,6);
    tv=(TextView)mTable.findViewById(R.id.prop_dur);
    tv.setText(sDur);

    tv=(TextView)mTable.findViewById(R.id.prop_modified);
    // Remote files use the date string held by the file. Local ones format the last modified time
    // in the default locale's date and time style.
    if (fl==null)
      tv.setText(f.m_sFileDate);
    else
    {
      try
      {
        String fileDate=DateFormat.getDateTimeInstance().format(new Date(fl.lastModified()));
        tv.setText(fileDate);
      }
      catch (Exception ex) {}
    }

    tv=(TextView)mTable.findViewById(R.id.prop_audio);
    String sAudFmt=getString(R.string.file_prop_aud_channels);
    sAudFmt=String.format(sAudFmt,f.GetAudioStreamsNumb());
    tv.setText(sAudFmt);
    tv=(TextView)mTable.findViewById(R.id.prop_aud_fmt);
    tv.setText(f.GetAudioFmtDescr());

    // These rows are built in code because their count varies: a yellow heading with the stream
    // count, then one row per stream, numbered from 1, with its format.
    int iVidStreams=f.GetVideoStreamsNumb();
    if (iVidStreams>0)
    {
      TableRow row;
      Activity a=getActivity();
      row=new TableRow(a);
      TableRow.LayoutParams trLP=new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
          TableLayout.LayoutParams.WRAP_CONTENT);
      row.setLayoutParams(trLP);
      TextView tvTitle=new TextView(a);
      tvTitle.setTextColor(0xFFFFFF00);
      String sVidTitle=getString(R.string.file_prop_vid_streams);
      sVidTitle=String.format(sVidTitle,iVidStreams);
      tvTitle.setText(sVidTitle);
      row.addView(tvTitle);
      TableLayout.LayoutParams tlLP=new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
          TableLayout.LayoutParams.WRAP_CONTENT);
      mTable.addView(row,tlLP);
      for (int iStream=0;iStream<iVidStreams;iStream++)
      {
        row=new TableRow(a);
        trLP=new TableRow.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
            TableLayout.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(trLP);
        TextView tvNum=new TextView(getActivity());
        String sVidFmt=getString(R.string.file_prop_stream_num);
        sVidFmt=String.format(sVidFmt,iStream+1);
        tvNum.setText(sVidFmt);
        TextView tvFmt=new TextView(a);
        tvFmt.setText(f.GetVidStreamFmt(iStream));
        row.addView(tvNum);
        row.addView(tvFmt);

        tlLP=new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                                          TableLayout.LayoutParams.WRAP_CONTENT);
        mTable.addView(row,tlLP);
      }
    }
    
    String notes=f.GetNotes();
    // The field shows LF line ends. checkUserInput converts them back before comparing with the
    // stored notes.
    notes=notes.replace("\r\n","\n");
    mNotes.setText(notes);
    // Notes the file cannot store stay visible but cannot be edited.
    if (f.m_bReadOnly || !f.CanEditNotes())
      Utils.setETReadOnly(mNotes);
    // Selecting the first character and then collapsing the selection to 0 leaves the cursor at
    // the start of the text.
    if (notes.length()>0 && !f.m_bReadOnly)
    {
      mNotes.setSelection(1);
      mNotes.extendSelection(0);
      mNotes.setSelection(0);
    }
  }

  /**
   * Nothing is read here; the notes are read in checkUserInput.
   */
  @Override
  protected void readDlgValues()
  {
  }

  @Override
  protected boolean checkUserInput()
  {
    DCRFileJ f=MainApp.GetDCRFile();
    // With no file, or a read-only one, there is nothing to save, so the input is accepted.
    if (f==null || f.m_bReadOnly)
      return(true);
    
    String sOldNotes=f.GetNotes();
    String sNewNotes;
    // A null Editable counts as empty notes.
    if (mNotes.getText()==null)
      sNewNotes="";
    else
    {
      sNewNotes=mNotes.getText().toString();
      sNewNotes=sNewNotes.replace("\n","\r\n");
    }
    
    // Unchanged notes skip the save. If the save fails, a warning is shown and false is returned.
    if (!sNewNotes.equals(sOldNotes))
    {
      Activity a=getActivity();
      if (!f.SetNotesAndSave(sNewNotes))
      {
        MsgBox.showMsgBoxWarn(a,R.string.err_save_file);
        return(false);
      }
    }
    return(true);
  }
}
