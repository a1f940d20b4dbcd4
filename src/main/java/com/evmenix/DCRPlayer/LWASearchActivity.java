/*
 * Lets the user run a remote LWA search, browse the files it finds and pick one to play, returning
 * that file's play URL as the activity result. Each remote step is started on MainApp.m_LWASearch
 * and then awaited by a placeholder background task that only publishes progress every 200 ms, so
 * onProgressStep polls the search status and results on each tick. miLWATask records which step is
 * awaited: init, then the search dialog and find, then for a clicked file a file-operations
 * request that chains into get-link on the same task. Results and server parameters live in
 * MainApp statics shared with LWASearchDlg, and a 500 ms timer watches for errors between tasks.
 */
package com.evmenix.DCRPlayer;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class LWASearchActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, IMsgFinishedCallback, IDlgFinishedCallback, AsyncTaskListener{

  private static final int LWA_TASK_NONE = 0;
  private static final int LWA_TASK_INIT = 1;
  private static final int LWA_TASK_FIND = 2;
  private static final int LWA_TASK_FILEOP = 3;
  private static final int LWA_TASK_GETLINK = 4;
  /**
   * Remote step the running progress task waits on; it is LWA_TASK_NONE whenever no task runs.
   * onProgressStep branches on it, and UpdateTitle derives the requesting and searching titles
   * from it.
   */
  private int miLWATask = LWA_TASK_NONE;
  private LWAListAdapter mAdapter = null;
  private Handler m_TimerHandler;
  private Runnable m_TimerTask;

  public static final String TASK_TAG_LWA = "lwa";
  private AsyncTaskManager mAsyncTaskMngr;
  public static final String TAG_SEARCH_DLG = "searchdlg";

  private String m_sCurrFile = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lwa_search);
    mAsyncTaskMngr = new AsyncTaskManager(this, this);
    // Re-attaches a progress task kept through onRetainNonConfigurationInstance, so a step that
    // was awaited before a configuration change is still polled afterwards.
    mAsyncTaskMngr.handleRetainedTask(getLastNonConfigurationInstance());
    ListView lv = (ListView)findViewById(R.id.listview);
    // The list is bound to the shared result list, so results from an earlier search show again
    // when the screen is reopened.
    lv.setAdapter(mAdapter = new LWAListAdapter(this, MainApp.m_SearchRes.files));
    lv.setOnItemClickListener(this);
    Button btnSearch = (Button)findViewById(R.id.search);
    btnSearch.setOnClickListener(this);
    UpdateTitle();
    // Server parameters can already be in MainApp from an earlier session, so the column headers
    // are set up at once.
    ProcessSrvParams();
    StartTimer();
  }
  @Override
  public void onPause() {
    super.onPause();
  }
  @Override
  public void onResume() {
    super.onResume();
    StartTimer();
    invalidateOptionsMenu();
  }
  @Override
  public void onStop() {
    super.onStop();
    StopTimer();
  }
  @Override
  protected void onDestroy() {
    if(isFinishing()) {
      DCRFileJ.Prot(getClass().getName() + "::" + Thread.currentThread().getStackTrace()[2].getMethodName() + " OnDestroy (finishing=true)");
    }
    super.onDestroy();
  }

  @Override
  public Object onRetainNonConfigurationInstance () { return mAsyncTaskMngr.retainTask(); }
  
  public final void StartTimer(){
      if(null == m_TimerHandler) {
          m_TimerHandler = new Handler();
      }
      if(null == m_TimerTask) {
          m_TimerTask = new Runnable() {
              @Override
              public void run() {
                  // The init step is skipped because onProgressStep polls the status itself then.
                  // Otherwise any non-empty status other than "*" counts as an error, which ends
                  // the search and is shown.
                  if(miLWATask != LWA_TASK_INIT && MainApp.m_LWASearch.HasActiveLWASearch()) {
                      String sErr = MainApp.m_LWASearch.CheckLWASearchStatus();
                      if(!sErr.equals("*") && !sErr.equals("")) {
                          CloseLWASearch();
                          Utils.MsgBoxErr(LWASearchActivity.this, sErr);
                      }
                  }
                  // Reschedules itself every 500 ms until StopTimer removes it.
                  m_TimerHandler.postDelayed(this, 500);
              }
          };
      }

      // Removing before posting keeps a single pending run, since both onCreate and onResume call
      // StartTimer.
      m_TimerHandler.removeCallbacks(m_TimerTask);
      m_TimerHandler.postDelayed(m_TimerTask, 200);
  }

  public final void StopTimer() {
      if(null != m_TimerHandler) {
          m_TimerHandler.removeCallbacks(m_TimerTask);
      }
  }
  /**
   * Runs on each progress tick, about every 200 ms. For init, "*" means still pending and empty
   * means connected, after which server parameters are fetched, parsed, stored and the search
   * dialog opens. For the other steps "*" counts as no error and GetFindRes is read: an empty
   * result means keep waiting.
   */
  @Override
  public void onProgressStep(final AsyncProgressTask sender, String msgPar) {
    String sErr = "";
    String sMsg = "";
    if(miLWATask == LWA_TASK_INIT) {
      sErr = MainApp.m_LWASearch.CheckLWASearchStatus();
      if(sErr.equals("*")) {
        return;
      }
      // The init task ends before its outcome is handled, so every branch below leaves no task
      // running.
      TerminateTask(sender);

      if(!sErr.equals("")) {
        CloseLWASearch();
        Utils.MsgBoxErr(LWASearchActivity.this, sErr);
      }
      else {
        //Get LWA Parameters
        String sGotParams = MainApp.m_LWASearch.GetSrvParams();
        if(sGotParams.equals("")) {
          CloseLWASearch();
          Utils.MsgBoxErr(LWASearchActivity.this, getString(R.string.err_lwa_params));
        }
        else {
          LWASrvParams lwaSrvPars = new LWASrvParams();
          if(!lwaSrvPars.ParseFromString(sGotParams)) {
            CloseLWASearch();
            Utils.MsgBoxErr(LWASearchActivity.this, getString(R.string.err_lwa_params));
          }
          else {
            MainApp.m_LWAParams = lwaSrvPars;
            ProcessSrvParams();
            //Show search dialog
            DlgBase.showDlg(this, this, TAG_SEARCH_DLG, R.layout.lwasearch_dlg, LWASearchDlg.class);
          }

        }
      }
      UpdateTitle();
    }
    if(miLWATask == LWA_TASK_FIND || miLWATask == LWA_TASK_FILEOP || miLWATask == LWA_TASK_GETLINK) {
      sErr = MainApp.m_LWASearch.CheckLWASearchStatus();
      if(sErr.equals("*")) {
        sErr = "";
      }
      if(sErr.isEmpty()) {
        sMsg = MainApp.m_LWASearch.GetFindRes();
        // A result starting with '*' carries an error text after that character: "*timeout"
        // becomes the error "timeout".
        if(!sMsg.isEmpty() && sMsg.charAt(0) == '*'){
          sErr = sMsg.substring(1);
        }
      }
      if(!sErr.isEmpty() || !sMsg.isEmpty()) {
        // The task the data belongs to; miLWATask may be changed below
        final int iTask = miLWATask;
        if(!sErr.isEmpty()) {
            TerminateTask(sender);
            CloseLWASearch();
            Utils.MsgBoxErr(LWASearchActivity.this, sErr);
            UpdateTitle();
            return;
        }
        else if(iTask == LWA_TASK_FIND || iTask == LWA_TASK_GETLINK) {
            TerminateTask(sender);
        }
        if(iTask == LWA_TASK_FIND) {
          LWASearchParams.LWASearchRes slr = new LWASearchParams.LWASearchRes();
          if(LWASearchParams.ParseFindResults(sMsg, slr)) {
            MainApp.m_SearchRes = slr;
            ListView lv = (ListView)findViewById(R.id.listview);
            lv.setAdapter(mAdapter = new LWAListAdapter(this, MainApp.m_SearchRes.files));
          }
        }

        if(iTask == LWA_TASK_FILEOP) {
          LWASearchParams.LWAFileOps lfo = new LWASearchParams.LWAFileOps();
          if(LWASearchParams.ParseFileOps(sMsg, lfo)) {
            // Replies are matched to the file clicked last; a reply for another file returns
            // without ending the task, so polling goes on.
            if(!lfo.sFileName.equals(m_sCurrFile)) {
              return; //Old data, ignore
            }
            if(!lfo.bHasDCR) {
              //It is not DCR file
              TerminateTask(sender);
              MsgBox.showMsgBoxWarn(this, String.format(getString(R.string.lwa_no_dcr_file), m_sCurrFile));
            } else if (!lfo.bCanPlay) {
              //No rights
              TerminateTask(sender);
              MsgBox.showMsgBoxWarn(this, String.format(getString(R.string.lwa_no_play_rights), m_sCurrFile));
            } else {
              //Step further
              String sPlPlyFile = String.format("PlPlyFile=%s", m_sCurrFile);
              sErr = MainApp.m_LWASearch.FindLWA(sPlPlyFile);
              if(!sErr.isEmpty()) {
                TerminateTask(sender);
                Utils.MsgBoxErr(LWASearchActivity.this, sErr);
                return;
              }
              miLWATask = LWA_TASK_GETLINK;
            }
          } else {
            TerminateTask(sender);
          }
        }

        if(iTask == LWA_TASK_GETLINK) {
          LWASearchParams.LWAPlPly lpp = new LWASearchParams.LWAPlPly();
          if(LWASearchParams.ParsePlPly(sMsg, lpp)) {
            if(!lpp.sFileName.equals(m_sCurrFile)) {
              return; //Old data, ignore
            }
            if(lpp.bSrvErr) {
              //Server error
              TerminateTask(sender);
              MsgBox.showMsgBoxWarn(this, String.format(getString(R.string.lwa_ply_srv_err), m_sCurrFile));
            } else if (lpp.bNoRights) {
              //No rights
              TerminateTask(sender);
              MsgBox.showMsgBoxWarn(this, String.format(getString(R.string.lwa_no_play_rights), m_sCurrFile));
            }
            else {
              //We can play it
              String sPlayURL = LWASearchParams.GetPlayURL(MainApp.m_LWASearch.m_sBaseDir, lpp);
              //Pass play link to BMActivity
              Intent myIntent = new Intent(getApplicationContext(), BMActivity.class);
              // The URL built from the base directory and the reply goes back as the result, and
              // MainApp.m_sLWAFileTry records which file was tried.
              myIntent.putExtra(BMActivity.FILE_EXPLORER_RES_IDENTIFIER, sPlayURL);
              setResult(Activity.RESULT_OK, myIntent);
              MainApp.m_sLWAFileTry = m_sCurrFile;
              finish(); //Allow BMActivity to open it
            }
          }
        }
      UpdateTitle();
      }
    }
  }
  /**
   * Releases the manager's hold on the task and clears the step before ending and cancelling it;
   * cancel(true) makes the loop's isCancelled check return false. A null task only resets the
   * state.
   */
  private void TerminateTask(AsyncProgressTask task) {
    mAsyncTaskMngr.onComplete();
    miLWATask = LWA_TASK_NONE;
    if(null != task) {
      task.EndTask();
      task.cancel(true);
    }
  }
  @Override
  public void onTaskComplete (AsyncProgressTask task) {
    // An init task that ends null or cancelled while still marked as init drops the half-open
    // session. Tasks ended through TerminateTask have already reset the step, so they skip this.
    if(miLWATask == LWA_TASK_INIT) {
      if(task == null || task.isCancelled()) {
        CloseLWASearch();
      }
    }
    miLWATask = LWA_TASK_NONE;
  }
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Positions past the end of the shared result list are ignored.
    if(position >= MainApp.m_SearchRes.files.size()) {
      return;
    }
    m_sCurrFile = MainApp.m_SearchRes.files.get(position).sName;
    String sReqFileOps = String.format("ReqFileOps=%s", m_sCurrFile);
    String sErr = MainApp.m_LWASearch.FindLWA(sReqFileOps);
    if(!sErr.isEmpty()) {
      Utils.MsgBoxErr(LWASearchActivity.this, sErr);
      return;
    }
    RunAsyncTask(LWA_TASK_FILEOP);
  }

  @Override
  public void onClick(View v){
      if (v.getId() == R.id.search){
    //Show search dialog
          if(!MainApp.m_LWASearch.HasActiveLWASearch()) {
              CloseLWASearch();
              String sErr;
              MainApp.m_LWASearch.CreateLWASearch();
              sErr = MainApp.m_LWASearch.InitLWASearch(Sett.m_sLWAURL, Sett.m_sLWAUser, Sett.m_sLWAPsw);
              if (sErr.length() > 0) {
                  Utils.MsgBoxErr(LWASearchActivity.this, sErr);
              } else {
                  RunAsyncTask(LWA_TASK_INIT);
              }
          } else {
              DlgBase.showDlg(this, this, TAG_SEARCH_DLG, R.layout.lwasearch_dlg, LWASearchDlg.class);
          }
      }
  }

  private void RunAsyncTask(int taskNo) {
    miLWATask = taskNo;
    // Any step other than init, find or file operations gets an empty progress message.
    String sTaskMsg = miLWATask == LWA_TASK_INIT ? getString(R.string.lwa_connect) :
        miLWATask == LWA_TASK_FIND ? getString(R.string.lwa_find) :
        miLWATask == LWA_TASK_FILEOP ? getString(R.string.lwa_fileop) :
        "";

        mAsyncTaskMngr.setupTask(new AsyncProgressTask(TASK_TAG_LWA, sTaskMsg) {
          @Override
          protected Boolean doInBackground(Void... params) {
            // The task does no work of its own: it republishes its message every 200 ms, driving
            // onProgressStep, until mRunning is cleared, it is cancelled or its sleep is
            // interrupted.
            while(mRunning) {
              if (isCancelled()) {
                return false;
              }
              try {
                publishProgress(mProgressMessage);
                Thread.sleep(200);
              } catch (InterruptedException e) {
                return false;
              }
            }
            return true;
          }
        } );
        UpdateTitle();
  }
  /**
   * Shows up to four column headers named by the server's case fields and hides the rest; with two
   * fields, colhead1 and colhead2 show and colhead3 and colhead4 are gone. Missing parameters
   * count as zero fields.
   */
  private void ProcessSrvParams() {
    int cntFields=0;
    if((null == MainApp.m_LWAParams) || (null == MainApp.m_LWAParams.caseFields)) {
      cntFields=0;
    }
    else {
     cntFields = MainApp.m_LWAParams.caseFields.size();
    }

    TextView tvhead;
    tvhead = (TextView)findViewById(R.id.colhead1);
    if(cntFields > 0) {
      tvhead.setText(MainApp.m_LWAParams.caseFields.get(0).sFieldName);
      tvhead.setVisibility(View.VISIBLE);
    }
    else{
      tvhead.setVisibility(View.GONE);
    }
    tvhead = (TextView)findViewById(R.id.colhead2);
    if(cntFields > 1) {
      tvhead.setText(MainApp.m_LWAParams.caseFields.get(1).sFieldName);
      tvhead.setVisibility(View.VISIBLE);
    }
    else{
      tvhead.setVisibility(View.GONE);
    }
    tvhead = (TextView)findViewById(R.id.colhead3);
    if(cntFields > 2) {
      tvhead.setText(MainApp.m_LWAParams.caseFields.get(2).sFieldName);
      tvhead.setVisibility(View.VISIBLE);
    }
    else{
      tvhead.setVisibility(View.GONE);
    }
    tvhead = (TextView)findViewById(R.id.colhead4);
    if(cntFields > 3) {
      tvhead.setText(MainApp.m_LWAParams.caseFields.get(3).sFieldName);
      tvhead.setVisibility(View.VISIBLE);
    }
    else{
      tvhead.setVisibility(View.GONE);
    }
    mAdapter.notifyDataSetChanged();
  }
  private void UpdateTitle() {
    String sTitle = "";
    TextView tv = (TextView)findViewById(R.id.title_fill);
    // An active init or find step wins over the result count, and before any search has run the
    // not-performed text shows instead of a count of zero.
    if(miLWATask == LWA_TASK_INIT) {
      sTitle = getString(R.string.lwa_tit_requesting);
    }
    else if(miLWATask == LWA_TASK_FIND) {
      sTitle = getString(R.string.lwa_tit_searching);
    }
    else if(!MainApp.m_bWasLWASearch) {
      sTitle = getString(R.string.lwa_tit_notperformed);
    }
    else  {
      sTitle = String.format(getString(R.string.lwa_tit_found), MainApp.m_SearchRes.files.size());
    }
    tv.setText(sTitle);
  }
  /**
   * Ends the remote session and replaces the shared results with an empty set, rebinding the list
   * so it shows nothing.
   */
  private void CloseLWASearch() {
    MainApp.m_LWASearch.DestroyLWASearch();
    MainApp.m_SearchRes = new LWASearchParams.LWASearchRes();
    ListView lv = (ListView)findViewById(R.id.listview);
    lv.setAdapter(mAdapter = new LWAListAdapter(this, MainApp.m_SearchRes.files));
  }

  @Override
  public void dlgFinished (final DialogFragment sender, final int iResult){
    final String id = sender.getTag();
    DCRFileJ.Prot(String.format("dlgFinished (id=%1$s, res=%2$d)", id, iResult));
    // Only a positive close of the search dialog starts a search; the search string comes from the
    // parameters LWASearchDlg saved in MainApp.
    if(iResult == DialogInterface.BUTTON_POSITIVE && id != null) {
      if(id.equals(TAG_SEARCH_DLG)) {
        //Now we have params for search,
        //start Find asynchronously
        String sFindCmd =MainApp.m_LWASearchParams.GetSearchStr();
        String sErr = MainApp.m_LWASearch.FindLWA(sFindCmd);
        if(!sErr.isEmpty()) {
          Utils.MsgBoxErr(LWASearchActivity.this, sErr);
          return;
        }
        // Set only after the request was accepted, so a refused request leaves the title
        // unchanged.
        MainApp.m_bWasLWASearch = true;
        RunAsyncTask(LWA_TASK_FIND);
      }
    }
  }

  @Override
  public void msgFinished (final DialogFragment sender, final int iResult){
    // Message boxes need no follow-up; their close is only logged.
    final String id = sender.getTag();
    DCRFileJ.Prot(String.format("msgFinished (id=%1$s, res=%2$d)", id, iResult));
  }
}
