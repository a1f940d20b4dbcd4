/*
 * Lets the user walk the device's directories in a list and pick a file to open. onCreateView
 * lists the last used directory, and each tap on a directory entry calls getDirectory again, which
 * rebuilds the adapter, saves the directory in Sett and retitles the window. A tap on a file goes
 * to onFileSelected, which opens it through BMActivity and, if that succeeds, returns the path as
 * the activity result and finishes. mFiles is the same array given to the adapter, so list
 * positions index it directly.
 */
package com.evmenix.DCRPlayer;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * a class "FileExplorerFragment" lets the user browse directories and select a file.
 */

public class FileExplorerFragment extends Fragment implements AdapterView.OnItemClickListener
{
  private String mCurrDir;
  private File[] mFiles;
  private String mRoot;
  private View mRootView;
  File fExtStorage;

  public FileExplorerFragment()
  {
    /* Use the external storage directory as the root, or "/sdcard" if it is unavailable */
    fExtStorage=Environment.getExternalStorageDirectory();
    if (fExtStorage!=null)
      mRoot=fExtStorage.getAbsolutePath();
    else
      mRoot="/sdcard";
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
  {
    mRootView=inflater.inflate(R.layout.file_explorer,container,false);
    // An empty previous directory means the first listing selects no entry. With mRoot set to "/"
    // here, every directory except "/" gets a parent entry.
    mCurrDir="";
    mRoot="/";

    ListView lv=(ListView)mRootView.findViewById(android.R.id.list);
    lv.setOnItemClickListener(this);
    getDirectory(Utils.GetDirForBrowse(Sett.m_LastUsedDir));
    
    return(mRootView);
  }
  
  /**
   * Puts directories before files and orders each group by File.compareTo on their paths. A null
   * array is left alone.
   */
  private static void sortFiles(File fl[])
  {
    if (fl==null)
      return;

    Arrays.sort(fl,new Comparator<File>(){
      public int compare(File f1, File f2)
      {
        if (f1.isDirectory())
          if (f2.isDirectory())
            return(f1.compareTo(f2));
          else
            return(-1);
        else
          if (f2.isDirectory())
            return(1);
          else
            return(f1.compareTo(f2));
      }
    });
  }  
  
  private void getDirectory(String dirPath)
  {
    try
    {
      // The previous path is kept so that, after moving up, the directory just left is selected.
      // For example, going from /sdcard/Music to /sdcard selects the Music entry.
      String sPrevPath=mCurrDir;
      mCurrDir=dirPath;
      UpdateTitle();
      // The directory is stored and written before it is listed, so it is saved even when the
      // listing below yields nothing.
      Sett.m_LastUsedDir=mCurrDir;
      Sett.WriteSett();
      File f=new File(dirPath);
      File[] fl=f.listFiles();
      // listFiles gives null for a path that is not a readable directory. The method then returns,
      // and mFiles and the adapter keep the earlier listing.
      if (fl==null)
        return;
      sortFiles(fl);
      int iFileCount=fl.length;
      // Outside the root, slot 0 holds the parent directory, so tapping it walks up. For example,
      // /sdcard/Music yields /sdcard followed by the sorted entries.
      if (!dirPath.equals(mRoot))
      {
        File fl1[]=new File[fl.length+1];
        System.arraycopy(fl,0,fl1,1,fl.length);
        fl1[0]=new File(f.getParent());
        fl=fl1;
      }
      int idx=-1;
      if (sPrevPath!=null && sPrevPath.length()>0)
      {
        for (int i=0,len=fl.length;i<len;i++)
        {
          if (fl[i].getAbsolutePath().compareTo(sPrevPath)==0)
          {
            idx=i;
            break;
          }
        }
      }
      mFiles=fl;
      ListView lv=(ListView)mRootView.findViewById(android.R.id.list);
      // True only when no parent entry was prepended, that is, at the root.
      boolean bReadAll=(fl.length==iFileCount);
      lv.setAdapter(new FileExplorerAdapter(getActivity(),fl,bReadAll));
      if (idx!=-1)
        lv.setSelection(idx);
    }
    catch (Exception ex)
    {
      String sMsg=String.format(getString(R.string.err_unexp_except),ex);
      Utils.MsgBoxErr(getActivity(),sMsg);
    }
  }
  
  public final void UpdateTitle()
  {
    /* Sets the title through a handler, on the activity itself or on its
     * parent when running in a tab. */
    (new Handler()).post(new Runnable(){
      public void run()
      {
        Activity a=getActivity();
        if (a.getParent()==null)
          a.getWindow().setTitle(mCurrDir);
        else
          a.getParent().getWindow().setTitle(mCurrDir);
      }
    });
  }  
  
  @Override
  public void onItemClick(AdapterView<?> parent,View view,int position,long id)
  {
    // The parent entry is a directory, so moving up takes this same branch.
    File file=mFiles[position];
    if (file.isDirectory())
    {
      if (file.canRead())
        getDirectory(file.getAbsolutePath());
      else
      {
        String sMsg=String.format(getString(R.string.err_failed_to_read_dir),
                                  file.getName());
        Utils.MsgBoxErr(getActivity(),sMsg);
      }
    }
    else
      onFileSelected(file.getAbsolutePath());
  }
  
  private void onFileSelected(String sFile)
  {
    try
    {
      Activity a=getActivity();
      // A false result leaves the browser open so that another file can be picked.
      if (!BMActivity.OpenDCRFileStatic(a,sFile))
        return;
      
      Intent intent=new Intent(a.getApplicationContext(),BMActivity.class);
      intent.putExtra(BMActivity.FILE_EXPLORER_RES_IDENTIFIER,sFile);
      // When the activity runs inside a parent activity, the result is set on that parent instead.
      if (a.getParent()==null)
        a.setResult(Activity.RESULT_OK,intent);
      else
        a.getParent().setResult(Activity.RESULT_OK,intent);
      a.finish();
    }
    catch (Exception ex)
    {
      String sMsg=String.format(getString(R.string.err_unexp_except),ex);
      Utils.MsgBoxErr(getActivity(), sMsg);
    }
  }  
}
