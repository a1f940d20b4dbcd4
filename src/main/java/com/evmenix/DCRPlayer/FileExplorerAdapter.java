/*
 * Supplies list rows for an array of File entries, showing each name with an icon chosen in
 * setRow. When the listing is not the top directory, the first entry is the way back and gets the
 * back icon whatever its type. getView reuses rows through a ViewHolder kept in the row's tag.
 */
package com.evmenix.DCRPlayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

class FileExplorerAdapter  extends BaseAdapter
{
  private File[] mFiles; 
  private LayoutInflater mInflater;
  private Drawable mIconBack, mIconFold, mIconDCR, mIconNonDCR;
  /**
   * When false, position 0 is drawn as the back entry.
   */
  private boolean isTop;
  
  private static class ViewHolder 
  {
    ImageView icon;
    TextView text;
  }
  
  public FileExplorerAdapter(Context context, File[] data, boolean TopDir){
    mFiles = data;
    mInflater = LayoutInflater.from(context);
    isTop = TopDir;
    
    // All four icons are loaded once here and shared by every row.
    mIconBack = context.getResources().getDrawable(R.drawable.file_exp_back);
    mIconFold = context.getResources().getDrawable(R.drawable.file_exp_folder);
    mIconDCR = context.getResources().getDrawable(R.drawable.file_exp_dcr);
    mIconNonDCR = context.getResources().getDrawable(R.drawable.file_exp_nondcr);
  }

  @Override public final int getCount(){ return mFiles.length; }  
  @Override public final Object getItem(int position){ return mFiles[position]; }  
  @Override public final long getItemId(int position){ return position; }  
  
  private void setRow(FileExplorerAdapter.ViewHolder h, int pos){  
    File f = mFiles[pos];    
    h.text.setText(f.getName());
    
    // The checks run in order: back entry, directory, then the extension test from
    // Utils.checkExtension, with every remaining file getting the non-DCR icon.
    if (pos == 0 && !isTop) 
      h.icon.setImageDrawable(mIconBack);
    else if (f.isDirectory())
      h.icon.setImageDrawable(mIconFold);
    else if (Utils.checkExtension(f))
      h.icon.setImageDrawable(mIconDCR);
    else
      h.icon.setImageDrawable(mIconNonDCR);
  }  
    
  @Override public final View getView(int position, View convertView, ViewGroup parent){  
    FileExplorerAdapter.ViewHolder holder;  
    // A fresh row is inflated only when none is given for reuse; a reused row brings its holder
    // back through the tag.
    if (convertView == null){  
      convertView = mInflater.inflate(R.layout.file_explorer_row, parent, false);  
      if (convertView != null){  
        holder = new FileExplorerAdapter.ViewHolder();
        holder.text = (TextView) convertView.findViewById(R.id.file_exp_name);  
        holder.icon = (ImageView) convertView.findViewById(R.id.file_exp_img);  
        convertView.setTag(holder);  
      }  
      else  
        holder = null;  
    }  
    else        
      holder = (FileExplorerAdapter.ViewHolder) convertView.getTag();      
    
    setRow(holder, position);

    return convertView;  
  }    
}
