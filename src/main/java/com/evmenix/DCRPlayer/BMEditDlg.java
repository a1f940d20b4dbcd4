/*
 * Dialog for adding or editing the speaker and note of one bookmark. It takes the file, the
 * bookmark index and the add-or-edit mode from static fields of MainApp. onInitDialog finds the
 * fields, sets the title and fills them in. checkUserInput writes the edited text back through
 * DCRFileJ, but only when the bookmark can still be edited then.
 */
package com.evmenix.DCRPlayer;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class BMEditDlg extends DlgBase {

    private EditText mSpeaker, mBMNote;
    private TextView mSpeakerTxt;

    @Override
    protected void onInitDialog(AlertDialog.Builder builder, View layout)
    {
    	if(layout == null) return;
        mSpeakerTxt = (TextView)layout.findViewById(R.id.bm_speaker_txt);
        mSpeaker = (EditText)layout.findViewById(R.id.bm_speaker_edt);
        mBMNote = (EditText)layout.findViewById(R.id.bm_notes_edt);
        builder.setTitle(MainApp.m_bIsBMEdit ? R.string.editbm_dlg_title_edit : R.string.editbm_dlg_title_add);
        FillBMInfo();
    }
    
    private void FillBMInfo()
    {
        DCRFileJ dcrf = MainApp.GetDCRFile();
        if(dcrf == null) return;
        
        // With an index out of range the fields stay empty and their visibility stays as the
        // layout defines it.
        if(MainApp.m_nBMToEdit < 0 || MainApp.m_nBMToEdit >= dcrf.m_bookmarks.size()) return;
        {
            // The speaker label and field are hidden when the file's m_bCreatedByLIR flag is set.
            mSpeakerTxt.setVisibility(dcrf.m_bCreatedByLIR ? View.GONE : View.VISIBLE);
            mSpeaker.setVisibility(dcrf.m_bCreatedByLIR ? View.GONE : View.VISIBLE);
        }
        final int nID = dcrf.GetBMid(MainApp.m_nBMToEdit);
        if(nID == - 1) return;
        // A read-only bookmark is still filled in, but its fields are locked after filling.
        boolean isReadOnly = dcrf.m_bReadOnly || !dcrf.IsEditOpEnabled(nID, false);
        mSpeaker.setText(dcrf.m_bookmarks.get(MainApp.m_nBMToEdit).sSpeaker);
        String noteWithNota = dcrf.GetBMNoteWithNota(nID);
        // The file stores CRLF line breaks and the edit field uses LF, so they are converted here
        // and converted back in checkUserInput.
        mBMNote.setText(noteWithNota.replace("\r\n", "\n"));
        if(isReadOnly)
        {
            Utils.setETReadOnly(mSpeaker);
            Utils.setETReadOnly(mBMNote);
        }
    }

    @Override
    protected boolean checkUserInput() {
        DCRFileJ dcrf = MainApp.GetDCRFile();
        // Every path returns true, including the ones where nothing is saved.
        if(dcrf == null) return true;
        
        if(MainApp.m_nBMToEdit < 0 || MainApp.m_nBMToEdit >= dcrf.m_bookmarks.size()) return true;
        final int nID = dcrf.GetBMid(MainApp.m_nBMToEdit);
        // The same checks as in FillBMInfo are repeated at save time, so a bookmark that became
        // read-only is left unchanged.
        if(nID == - 1  || dcrf.m_bReadOnly || !dcrf.IsEditOpEnabled(nID, false)) return true;
        if(mSpeaker.getText() != null)
            dcrf.SetSpeaker(nID, mSpeaker.getText().toString());
        if(mBMNote.getText() != null)
            dcrf.SetBMNoteWithNota(nID, mBMNote.getText().toString().replace("\n", "\r\n"));
        return true;

    }

	@Override
	protected void readDlgValues() {		
	}

}
