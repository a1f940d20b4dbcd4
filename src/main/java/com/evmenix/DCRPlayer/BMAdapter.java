/*
 * Fills the bookmark list rows from BMModel entries. A recycled row keeps a ViewHolder in its tag,
 * so the child views are found only once. Each row shows the note, with the speaker's name styled
 * in front when one is set, plus the offset, the time and an icon chosen by BMModel.GetIconID. The
 * row that bmDCRF.m_nCurrBM marks as current gets a dark gray background. Other rows use the
 * bookmark's BGR colour.
 */
package com.evmenix.DCRPlayer;

import android.app.Activity;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class BMAdapter extends ArrayAdapter<BMModel> {
    private final Activity context;
    private final ArrayList<BMModel> list;
    private final DCRFileJ bmDCRF;

    static class ViewHolder {
        public ImageView imageView;
        public TextView textViewOffs;
        public TextView textViewNote;
        public TextView textViewTime;
    }

    public BMAdapter(Activity context, ArrayList<BMModel> list, DCRFileJ dcrf) {
        super(context, R.layout.bmrow, list);
        this.context = context;
        this.list = list;
        this.bmDCRF = dcrf;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // The position indexes the same list that was handed to the superclass, so both see the
        // same entries.
        BMModel b = list.get(position);
        // reuse views
        if (rowView == null) {
            // A new row is inflated only when there is no recycled view to reuse.
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.bmrow, parent, false);
            if (rowView == null) return null;

            // configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.textViewOffs = (TextView) rowView.findViewById(R.id.offs);
            viewHolder.textViewNote = (TextView) rowView.findViewById(R.id.note);
            viewHolder.textViewTime = (TextView) rowView.findViewById(R.id.time);
            viewHolder.imageView = (ImageView) rowView.findViewById(R.id.icon);
            
            // The holder stored in the tag is what later calls read back, in place of repeated
            // findViewById lookups.
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();
        final int len = b.sSpeaker.length();
        if (len > 0)
        {
            // speaker prefix including the colon is shown italic and green
            final SpannableString s = new SpannableString(b.sSpeaker +": "+ b.sNote);
            StyleSpan span = new StyleSpan(android.graphics.Typeface.ITALIC);
            // The span ends at len + 1, so for speaker "Bob" (len 3) it covers characters 0 to 3,
            // "Bob:", and leaves out the following space.
            s.setSpan(span, 0, len + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan fspan = new ForegroundColorSpan(Color.GREEN);
            s.setSpan(fspan, 0, len + 1, 0);
            holder.textViewNote.setText(s);
        }
        else
            holder.textViewNote.setText(b.sNote);
        holder.textViewOffs.setText(b.sOffs);
        holder.textViewTime.setText(b.sTime);
        // Any icon code outside 1 to 10 gets the empty drawable.
        holder.imageView.setImageResource(BMModel.GetIconID(b.nIcon));
        // nColor is a BGR color reference
        if(position == bmDCRF.m_nCurrBM)
            rowView.setBackgroundColor(Color.DKGRAY);
        else
            if(b.nColor != -1)
                rowView.setBackgroundColor(Color.rgb( b.nColor & 0xff, (b.nColor & 0xff00)  >> 8, (b.nColor & 0xff0000) >> 16));
            else
                rowView.setBackgroundColor(Color.TRANSPARENT);
        // The current row is dark gray, so its colour goes onto the note view instead. Every other
        // case resets the note to transparent, which also clears colour left over on a recycled
        // view. For example, nColor 0x00FF8000 gives Color.rgb(0x00, 0x80, 0xFF). A value of -1
        // means no colour.
        if(position == bmDCRF.m_nCurrBM && b.nColor != -1)
            holder.textViewNote.setBackgroundColor(Color.rgb( b.nColor & 0xff, (b.nColor & 0xff00)  >> 8, (b.nColor & 0xff0000) >> 16));
        else
            holder.textViewNote.setBackgroundColor(Color.TRANSPARENT);

        return rowView;
    }

	
}
