/*
 * Dialog hooks for entering a URL: mURL seeds the text field, receives its text back in
 * readDlgValues, and must pass Utils.IsURLValid in checkUserInput, which otherwise shows an error
 * message.
 */
package com.evmenix.DCRPlayer;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public class OpenURLDlg extends DlgBase
{
    private EditText mEditURL;

    public String mURL;

    protected void onInitDialog(AlertDialog.Builder builder, View dlgView)
    {
        // With no inflated view mEditURL stays unset, and readDlgValues then hits the
        // NullPointerException it swallows.
        if (dlgView == null)
            return;

        mEditURL = (EditText)dlgView.findViewById(R.id.url_edt);
        mEditURL.setText(mURL);

        builder.setTitle(R.string.open_url_dlg_title);
    }

    protected void readDlgValues()
    {
        try
        {
            if (mEditURL.getText() != null)
                mURL = mEditURL.getText().toString();
        }
        catch (NullPointerException e)
        {
        }
        catch (NumberFormatException e)
        {
        }
    }

    protected boolean checkUserInput()
    {
        boolean result = Utils.IsURLValid(mURL);
        if (!result)
            Utils.MsgBoxErr(this.getActivity(), getString(R.string.err_inv_url));
        return result;
    }

}
