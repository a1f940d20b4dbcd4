/*
 * Builds the LWA search form in a dialog: a received-date row, a free-text field and one row per
 * server case field, labelled from MainApp.m_LWAParams and prefilled from
 * MainApp.m_LWASearchParams. Date rows open a date picker when clicked and can span a range whose
 * second field is editable only while its checkbox is ticked. On confirm the form must yield a
 * non-empty search string, and readDlgValues then stores the values in MainApp.m_LWASearchParams
 * for LWASearchActivity to send.
 */
package com.evmenix.DCRPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class LWASearchDlg extends DlgBase implements DatePickerDialog.OnDateSetListener, View.OnClickListener  {

  private CheckBox mcbRec;
  private EditText metRec1;
  private EditText metRec2;
  private EditText metTxt;

  /**
   * Used both to parse a field's text before the picker opens and to write the picked date, with
   * month and day zero-padded.
   */
  String sDateFmt = "yyyy.MM.dd";
  SimpleDateFormat sdf = new SimpleDateFormat(sDateFmt, Locale.getDefault());
  private Calendar myCalendar = Calendar.getInstance();
  /**
   * Date field the open picker writes to; while it is null a picked date is dropped.
   */
  private EditText mFieldForDate = null;

  /**
   * Per-row view IDs indexed by case-field position; each array holds ten entries, and the loops
   * index them up to DCR_MAX_CASEF.
   */
  private int[] atvIds = {R.id.field1_txt, R.id.field2_txt, R.id.field3_txt, R.id.field4_txt,
      R.id.field5_txt, R.id.field6_txt, R.id.field7_txt, R.id.field8_txt,
      R.id.field9_txt, R.id.field10_txt};

  private int[] acbxIds = {R.id.check_f1, R.id.check_f2, R.id.check_f3, R.id.check_f4,
      R.id.check_f5, R.id.check_f6, R.id.check_f7, R.id.check_f8,
      R.id.check_f9, R.id.check_f10};

  private int[] aet1Ids = {R.id.field1_1, R.id.field2_1, R.id.field3_1, R.id.field4_1,
      R.id.field5_1, R.id.field6_1, R.id.field7_1, R.id.field8_1,
      R.id.field9_1, R.id.field10_1};

  private int[] aet2Ids = {R.id.field1_2, R.id.field2_2, R.id.field3_2, R.id.field4_2,
      R.id.field5_2, R.id.field6_2, R.id.field7_2, R.id.field8_2,
      R.id.field9_2, R.id.field10_2};


  private CheckBox[] acbx = new CheckBox[DCRFileJ.DCR_MAX_CASEF];
  private EditText[] aet1 = new EditText[DCRFileJ.DCR_MAX_CASEF];
  private EditText[] aet2 = new EditText[DCRFileJ.DCR_MAX_CASEF];

  @Override
  protected void onInitDialog(final AlertDialog.Builder bdr, final View dlgView) {
    if(null == dlgView) return;

    Button btnReset = (Button)dlgView.findViewById(R.id.reset);
    btnReset.setOnClickListener(this);


    mcbRec = (CheckBox)dlgView.findViewById(R.id.check_recdate);
    metRec1 = (EditText)dlgView.findViewById(R.id.recdate_1);
    metRec2 = (EditText)dlgView.findViewById(R.id.recdate_2);
    metTxt = (EditText)dlgView.findViewById(R.id.alltxt);

    mcbRec.setOnClickListener(this);

    mcbRec.setChecked(MainApp.m_LWASearchParams.bRecRange);
    metRec1.setText(MainApp.m_LWASearchParams.sRec1);
    metRec2.setText(MainApp.m_LWASearchParams.sRec2);
    // 3 is the date field type
    initField(3, mcbRec, metRec1, metRec2);
    metTxt.setText(MainApp.m_LWASearchParams.sTxt);

    // All ten rows are looked up, even past the field count, so later loops over all rows never
    // meet nulls. Extra rows get type 0 and an empty label.
    for (int i=0; i<DCRFileJ.DCR_MAX_CASEF;i++){
      String sName = "";
      int iType = 0;
      if(i < MainApp.m_LWAParams.caseFields.size()) {
        sName = MainApp.m_LWAParams.caseFields.get(i).sFieldName;
        iType = MainApp.m_LWAParams.caseFields.get(i).iFieldType;
      }
      acbx[i] = (CheckBox)dlgView.findViewById(acbxIds[i]);
      aet1[i] = (EditText)dlgView.findViewById(aet1Ids[i]);
      aet2[i] = (EditText)dlgView.findViewById(aet2Ids[i]);

      initField(iType, acbx[i], aet1[i], aet2[i]);

      // Saved values are restored on every row, hidden ones included.
      acbx[i].setChecked(MainApp.m_LWASearchParams.aCaseRange[i]);
      aet1[i].setText(MainApp.m_LWASearchParams.aCaseS1[i]);
      aet2[i].setText(MainApp.m_LWASearchParams.aCaseS2[i]);

      TextView tv = (TextView)dlgView.findViewById(atvIds[i]);
      tv.setText(sName);
    }
    // Delete empty rows
    TableLayout tl = (TableLayout)dlgView.findViewById(R.id.tbl_fields);
    // The first two table children plus one per case field stay: with three fields, children 0 to
    // 4 stay and every child after them is removed.
    int iNumNeededRows = MainApp.m_LWAParams.caseFields.size() + 2;
    tl.removeViews(iNumNeededRows, tl.getChildCount() - iNumNeededRows);

    setEnabledEt();
  }

  /**
   * Only date rows get click listeners, so onClick sees EditText clicks only from date fields.
   * Other types hide the range checkbox and second value and keep a plain editable first field.
   */
  protected final void initField(final int iType, CheckBox cb, EditText et1, EditText et2) {
    // Date fields (type 3) get a date picker and an optional range
    if(iType == 3) {
      cb.setOnClickListener(this);
      et1.setOnClickListener(this);
      // Not focusable, so a tap opens the picker instead of allowing typing.
      et1.setFocusable(false);
      et2.setOnClickListener(this);
      et2.setFocusable(false);
    }
    else {
      cb.setVisibility(View.GONE);
      et2.setVisibility(View.GONE);
    }
  }
  /**
   * The second value of each range is read-only while its checkbox is unticked.
   */
  protected final void setEnabledEt(){
      Utils.setETReadOnly(metRec2, !mcbRec.isChecked());
    for(int i=0; i<DCRFileJ.DCR_MAX_CASEF; i++) {
      Utils.setETReadOnly(aet2[i], !acbx[i].isChecked());
    }
  }
  /**
   * Values are trimmed, and rows past the server's field count are stored unticked and empty, so
   * text left in removed rows never reaches the search.
   */
  protected final void readSearchParams(LWASearchParams lsp) {
    int numFields = MainApp.m_LWAParams.caseFields.size();
    lsp.bRecRange = mcbRec.isChecked();
    lsp.sRec1 = metRec1.getText().toString().trim();
    lsp.sRec2 = metRec2.getText().toString().trim();
    lsp.sTxt = metTxt.getText().toString().trim();
    for(int i=0; i<DCRFileJ.DCR_MAX_CASEF; i++) {
      if(i < numFields) {
        lsp.aCaseRange[i] = acbx[i].isChecked();
        lsp.aCaseS1[i] = aet1[i].getText().toString().trim();
        lsp.aCaseS2[i] = aet2[i].getText().toString().trim();
      }
      else {
        lsp.aCaseRange[i] = false;
        lsp.aCaseS1[i] = "";
        lsp.aCaseS2[i] = "";
      }

    }
  }
  protected final void resetParams() {
    mcbRec.setChecked(false);
    metRec1.setText("");
    metRec2.setText("");
    metTxt.setText("");
    for(int i=0; i<DCRFileJ.DCR_MAX_CASEF; i++) {
        acbx[i].setChecked(false);
        aet1[i].setText("");
        aet2[i].setText("");
      }
    setEnabledEt();
  }
@Override
public void onStart() {
  super.onStart();

  Dialog dialog = getDialog();
  if (dialog != null) {
    AlertDialog adlg = (AlertDialog)dialog;
    // getButton returns a button only once the dialog is shown, which happens in super.onStart, so
    // the positive button is renamed here.
    Button positiveButton = adlg.getButton(AlertDialog.BUTTON_POSITIVE);
    if(positiveButton != null)
      positiveButton.setText(R.string.lwa_btn_search);
  }
}


  @Override
  protected void readDlgValues(){
    LWASearchParams lsp = new LWASearchParams();
    readSearchParams(lsp);
    MainApp.m_LWASearchParams = lsp;
  }
  @Override
  protected boolean checkUserInput(){
    // Works on a throwaway copy, so rejected input leaves the saved parameters unchanged.
    LWASearchParams lsp = new LWASearchParams();
    readSearchParams(lsp);
    String scr = lsp.GetSearchStr();
    if(scr.isEmpty()) {
      MsgBox.showMsgBoxWarn(getActivity(), getString(R.string.err_lwa_empty_search));
      return false;
    }
    return true;
  }
  @Override
  public void onDateSet(final DatePicker datePicker, final int y, final int m, final int dom) {
    if(null == mFieldForDate) return;
    // The picker's month is zero-based, as Calendar.MONTH expects, so it is set unchanged.
    myCalendar.set(Calendar.YEAR, y);
    myCalendar.set(Calendar.MONTH, m);
    myCalendar.set(Calendar.DAY_OF_MONTH, dom);
    mFieldForDate.setText(sdf.format(myCalendar.getTime()));

  }
  @Override
  public void onClick(final View v){
    // Cleared on every click so that only a click on a date field leaves a target for onDateSet.
    mFieldForDate = null;
    if(v.getId() == R.id.reset){
      resetParams();
    } else if(v instanceof CheckBox) {
      setEnabledEt();
    }
    else if (v instanceof EditText) {
      // Disabled fields open no picker.
      if(!v.isEnabled()) {
        return;
      }
      mFieldForDate = (EditText) v;
      Activity act = getActivity();
      if (null == act) return;

      String strDT = mFieldForDate.getText().toString();

      Date docDate;
      try {
        docDate = sdf.parse(strDT);
      } catch (Exception e) {
        docDate = null;
      }
      // Empty or unparsable text starts the picker at the current date.
      if (null == docDate) {
        docDate = new Date();
      }
      myCalendar.setTime(docDate);
      DatePickerDialog dd = new DatePickerDialog(act, this,
          myCalendar.get(Calendar.YEAR),
          myCalendar.get(Calendar.MONTH),
          myCalendar.get(Calendar.DATE));
      dd.setTitle(R.string.inci_datePicker_title);
      dd.show();
    }

    else {
      // Other views are passed to the DlgBase handler.
      super.onClick(v);
    }
  }
}
