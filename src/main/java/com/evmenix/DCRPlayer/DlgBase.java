/*
 * Base for dialogs built from a layout id. showDlg creates the subclass through createDlg,
 * attaches the callback and shows it. onCreateDialog inflates the layout from the arguments and
 * lets the subclass fill it in onInitDialog. onStart rewires OK so the dialog closes only after
 * readDlgValues and checkUserInput succeed, and onDismiss reports the result to the callback.
 */
package com.evmenix.DCRPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public abstract class DlgBase extends DialogFragment implements View.OnClickListener, DialogInterface.OnDismissListener
{
  /**
   * BUTTON_NEUTRAL is reported unless OK was accepted, which sets BUTTON_POSITIVE.
   */
  private int miRes = DialogInterface.BUTTON_NEUTRAL;
  protected IDlgFinishedCallback mcb;
  /**
   * Arguments key under which createDlg stores the layout id and onCreateDialog reads it back.
   */
  private static String KEY_LAYOUT_ID = "layoutid";

  public static <T extends DlgBase> void showDlg(Activity act, IDlgFinishedCallback cb, String sTag, int iLayout, Class<T> cls)
  {
    DlgBase dlg = createDlg(iLayout, cls);
    dlg.mcb = cb;
    dlg.show(act.getFragmentManager(), sTag);
  }
  
  protected void onInitDialog(AlertDialog.Builder b, View v)
  {  
  }
  
  protected void readDlgValues()
  {
  }
  
  protected boolean checkUserInput()
  {
    return true;
  }
  
  public static <T extends DlgBase> T createDlg(int iLayoutId, Class<T> cls)
  {
    T dlg;
    try
    {
      // Needs an accessible no-argument constructor; if reflection fails, the result is null.
      dlg = cls.newInstance();
    }
    catch (java.lang.InstantiationException | IllegalAccessException ex)
    {
      return null;
    }
    Bundle bu = new Bundle();
    // The layout id is kept in the fragment arguments, so a recreated dialog can rebuild the same
    // view.
    bu.putInt(KEY_LAYOUT_ID, iLayoutId);
    dlg.setArguments(bu);

    return dlg;
  }

  @Override
  public void onCreate(Bundle b)
  {
    super.onCreate(b);
  }

  @Override
  public Dialog onCreateDialog(Bundle b)
  {
    Bundle bu = getArguments();
    if (bu == null || getActivity() == null)
      return null;

    int iLayout = bu.getInt(KEY_LAYOUT_ID);
    View v = getActivity().getLayoutInflater().inflate(iLayout, null);

    AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
    // A null listener here; onStart replaces it on the real button.
    ab.setPositiveButton(R.string.btn_ok, null);
    ab.setNegativeButton(R.string.btn_cancel, null);

    onInitDialog(ab, v);

    ab.setView(v);

    return ab.create();
  }

  @Override
  public void onStart()
  {
    super.onStart();

    AlertDialog dlg = (AlertDialog) getDialog();
    if (dlg == null)
      return;

    Button pb = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
    if (pb == null)
      return;

    // Setting the button's own listener bypasses AlertDialog's automatic dismiss on OK, so the
    // dialog stays open when checkUserInput fails.
    pb.setOnClickListener(this);
  }
  
  @Override public void onClick(View v)
  {
    AlertDialog dlg = (AlertDialog) getDialog();
    if (dlg == null)
      return;
    
    // Only the positive button is handled; Cancel keeps the builder's default dismiss.
    if (dlg.getButton(DialogInterface.BUTTON_POSITIVE) != v)
      return;
    
    readDlgValues();

    if (checkUserInput())
    {
      miRes = DialogInterface.BUTTON_POSITIVE;
      dismiss();
    }
  }

  /**
   * Runs for OK, Cancel, back and outside touches alike. Only OK after a passed check carries
   * BUTTON_POSITIVE.
   */
  @Override public void onDismiss(DialogInterface dialog)
  {
    super.onDismiss(dialog);

    if (mcb != null)
      mcb.dlgFinished(this, miRes);
  }
}
