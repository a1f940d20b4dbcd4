/*
 * Shows a warning or an OK/Cancel question as a DialogFragment and reports which button closed it.
 * The static helpers resolve string resources, pack type, title and text into the arguments
 * Bundle, and show the fragment. onCreateDialog rebuilds the AlertDialog from those arguments, so
 * it can be re-created after a configuration change. onClick records the button, and onDismiss
 * passes it with the fragment to the hosting activity's msgFinished.
 */
package com.evmenix.DCRPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class MsgBox extends DialogFragment implements  DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
    /**
     * Stays BUTTON_NEUTRAL when the dialog is dismissed without a button press, for example with
     * Back.
     */
    private int miRes = DialogInterface.BUTTON_NEUTRAL;

    private static String KEY_TYPE = "type";
    private static  String KEY_TITLE = "title";
    private static  String KEY_TEXT = "text";

    private static int MSGBOX_TYPE_WARN = 1;
    private static int MSGBOX_TYPE_INFO = 2;
    private static int MSGBOX_TYPE_QUEST = 3;


    public static void showMsgBoxWarn(Activity activity, int resId)
    {
        showMsgBoxWarn(activity, resId, 0);
    }

    /**
     * A resource id of 0 means no title or no text; that string stays null and is left off the
     * dialog.
     */
    public static void showMsgBoxWarn(Activity activity, int resId, int resId2)
    {
        String title = null;
        String text  = null;
        if (resId != 0)
            title = activity.getString(resId);
        if (resId2 != 0)
            text = activity.getString(resId2);

        showMsgBoxWarn(activity, title, text);
    }

    public static void showMsgBoxWarn(Activity activity, String resText)
    {
        showMsgBoxWarn(activity, resText, null);
    }

    public static void showMsgBoxWarn(Activity activity, String resText, String resText2)
    {
        MsgBox dlg = createMsgBox(MSGBOX_TYPE_WARN, resText, resText2);
        dlg.show(activity.getFragmentManager(), "alert");
    }


    public static void showMsgBoxQuest(Activity activity, String tag, int resId, int resId2)
    {
        String title = null;
        String text  = null;
        if (resId != 0)
            title = activity.getString(resId);
        if (resId2 != 0)
            text = activity.getString(resId2);

        showMsgBoxQuest(activity, tag, title, text);
    }

    /**
     * Unlike the fixed "alert" tag of warnings, the caller's tag can be read from the fragment
     * handed to msgFinished to tell questions apart.
     */
    public static void showMsgBoxQuest(Activity activity, String tag, String resText, String resText2)
    {
        MsgBox dlg = createMsgBox(MSGBOX_TYPE_QUEST, resText, resText2);
        dlg.show(activity.getFragmentManager(), tag);
    }

    public static MsgBox createMsgBox(int type, String title, String text)
    {
        MsgBox dlg = new MsgBox();

        Bundle args = new Bundle();
        args.putInt(KEY_TYPE, type);
        args.putString(KEY_TITLE, title);
        args.putString(KEY_TEXT, text);
        dlg.setArguments(args);

        return dlg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle args = getArguments();

        Activity activity = getActivity();
        if (activity == null)
            return null;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (args != null)
        {
            int dlgType = args.getInt(KEY_TYPE);
            String title = args.getString(KEY_TITLE);
            String text  = args.getString(KEY_TEXT);

            // Questions get OK and Cancel without an icon; INFO, reachable only through
            // createMsgBox, gets the info icon; WARN and any unknown type get the alert icon and
            // OK alone.
            if (dlgType == MSGBOX_TYPE_QUEST)
            {
                builder.setPositiveButton(R.string.btn_ok, this);
                builder.setNegativeButton(R.string.btn_cancel, this);
            }
            else if (dlgType == MSGBOX_TYPE_INFO)
            {
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setPositiveButton(R.string.btn_ok, this);
            }
            else
            {
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setPositiveButton(R.string.btn_ok, this);
            }
            if (title != null && title.length() > 0)
                builder.setTitle(title);

            if (text != null && text.length() > 0)
                builder.setMessage(text);
        }

        return builder.create();
    }

    public void onClick(DialogInterface dialog, int which)
    {
        miRes = which;
    }

    public void onDismiss(DialogInterface dialog)
    {
        // The activity must implement IMsgFinishedCallback, or the cast throws ClassCastException;
        // a detached fragment yields null and no callback.
        IMsgFinishedCallback listener = (IMsgFinishedCallback)getActivity();
        if (listener != null)
            listener.msgFinished(this, miRes);
        super.onDismiss(dialog);
    }
}
