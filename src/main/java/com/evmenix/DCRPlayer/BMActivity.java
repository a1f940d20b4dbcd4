/*
 * Runs the main player screen: a bookmark list for the open recording, a seek bar, step and
 * play/stop buttons, and a video surface. All of it reads and writes shared static state in
 * MainApp (the open file, the URL being opened, the native player, the GL view) and in Sett (step
 * size, play speeds, recent files). A local file is opened by OpenDCRFileStatic. A URL is handed
 * to an async task and polled in onProgressStep until its status is no longer "*"; OnFileOpened
 * then rebuilds the list and restores the position. Every position change goes through SetPos,
 * which stores the sample, refreshes the UI through UpdatePos, and either restarts the native
 * player or decodes one frame. While playing, a 40 ms handler loop copies the player position back
 * into the file, and for remote streams a 500 ms loop shows buffering state.
 */
package com.evmenix.DCRPlayer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The activity is its own listener for clicks, seek bar drags, dialog and message box results, and
 * async task progress and completion, so the callbacks below all share the fields declared here.
 */
public class BMActivity
    extends ListActivity
    implements View.OnClickListener,
               SeekBar.OnSeekBarChangeListener,
               IMsgFinishedCallback,
               IDlgFinishedCallback,
               AsyncTaskListener
{
    //Position bar resolution
    private static final int POS_BAR_RESOLUTION = 2048;

    //FileExplorerActivity parameters
    public static final int     FILE_EXPLORER_ACTIVITY_REQUEST_CODE = 0;
    /**
     * Request codes passed to startActivityForResult. onActivityResult switches on them, so each
     * must stay distinct from the others and from ACTIVITY_SEND_DEBUG_RESULT (3).
     */
    public static final int     LWA_SEARCH_ACTIVITY_REQUEST_CODE = 1;
    public static final int     MANAGE_FILES_ACTIVITY_REQUEST_CODE = 2;
    /**
     * Extra name under which onActivityResult reads the chosen path for both the file selector and
     * the search screen, so both of those activities must put their result under this same name.
     */
    public static final String  FILE_EXPLORER_RES_IDENTIFIER = null;
    /**
     * Request code given to requestPermissions; onRequestPermissionsResult acts only on this code.
     */
    public static final int     SETT_PERMISSIONS_REQUEST_CODE = 101;

    /**
     * Request code for the mail chooser started once the debug archive is ready; its result
     * triggers removal of the archive.
     */
    private static final int ACTIVITY_SEND_DEBUG_RESULT = 3;

    /**
     * Runtime permissions checked by checkMyPermissions, which requests only those not yet
     * granted.
     */
    public static final String[] settPermissions = {
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.INTERNET };

    /**
     * Set when all permissions are known to be granted: at start (below API 23, or nothing
     * missing) or when every result in onRequestPermissionsResult is a grant.
     */
    private boolean  mbHasPerm = false;

    //Context menu commands ids
    public static final int IDM_MENU_STEP_FIRST = 1;
    /**
     * Context menu ids are laid out in consecutive ranges. Step items take FIRST up to LAST minus
     * 1, one per step name, and LAST itself is the Cancel item. With 5 step names, the steps are
     * ids 1 to 5 and Cancel is 6.
     */
    public static final int IDM_MENU_STEP_LAST = IDM_MENU_STEP_FIRST + Sett.acStepNames.length;
    /**
     * The speed range starts 10 above the step Cancel id, so the ranges never overlap. With 5 step
     * names it starts at 16.
     */
    public static final int IDM_MENU_SPEED_FIRST = IDM_MENU_STEP_LAST + 10;
    public static final int IDM_MENU_SPEED_LAST = IDM_MENU_SPEED_FIRST + Sett.afSpeeds.length;
    /**
     * The options range follows the same pattern, but its three ids are OPT_FIRST, +1 and +2, and
     * OPT_LAST is the last of them, not a Cancel id. Continuing the example with 4 speeds: speeds
     * are 16 to 19, speed Cancel is 20 and the options are 30 to 32.
     */
    public static final int IDM_MENU_OPT_FIRST = IDM_MENU_SPEED_LAST + 10;
    public static final int IDM_MENU_OPT_AUDVID = IDM_MENU_OPT_FIRST + 0;
    public static final int IDM_MENU_OPT_ENH = IDM_MENU_OPT_FIRST + 1;
    public static final int IDM_MENU_OPT_PROP = IDM_MENU_OPT_FIRST + 2;
    public static final int IDM_MENU_OPT_LAST = IDM_MENU_OPT_PROP;

    private TextView  mTitleL;      //Left title
    private TextView  mTitleR;      //Right title
    private Button    mBtnL;        //Left button
    private Button    mBtnR;        //Right button
    private Button    mBtnPlay;     //Play
    private Button    mBtnStop;     //Stop
    private SeekBar   mPosBar;      // Position bar
    /**
     * Container of the playback controls. Long-pressing it opens the options context menu built in
     * onCreateContextMenu.
     */
    private ViewGroup mCtrlPanel; 



    /**
     * True while the user drags the seek bar. In that state UpdatePos leaves the bar and bookmark
     * selection alone, the remote status timer skips title updates, and onProgressChanged moves
     * the file position.
     */
    private boolean mbPosTracking = false;

    //What bookmark to delete
    private int       m_nBMToDel; 

    //What bookmark we want to set. -1 if we do not want set any 
    private int m_nBMToSet = -1; 

    //Last time the play position was updated
    private long m_LastPlayTime = 0; 

    //Last play position 
    private long m_LastPlaySample = 0; 

    //Debug info file we sent 
    private String m_sSentDebugFile = "";

    /**
     * Remote status loop. It is created lazily in StartTimer and reposts itself every 500 ms until
     * StopTimer removes it.
     */
    private Handler m_TimerHandler;
    private Runnable m_TimerTask;
    /**
     * Playback sync loop. It is created lazily in StartPlayTimer and ticks every 40 ms while a
     * native player exists.
     */
    private Handler m_PlayTimerHandler;
    private Runnable m_PlayTimerTask;

    /**
     * Video surface from the layout. It is also published through MainApp.SetGLVidView so the
     * static StopPlaying and the background frame task can reach it.
     */
    private GLView          mGlSurfaceView;

    /**
     * Each task is kept in its own field so that the callbacks can tell which task is reporting by
     * comparing identity with these fields.
     */
    private AsyncProgressTask mOpenURLTask = null;
    /**
     * Task tags let onCreate put a task retained across a configuration change back into the
     * matching field.
     */
    public static final String TASK_TAG_OPENURL = "openurl";

    //Frame decoding task
    private AsyncProgressTask mGetFrameTask = null;
    public static final String TASK_TAG_GETFRAME = "getframe";

    //Send debug info task 
    private AsyncProgressTask mPrepareEmailTask = null;
    public static final String TASK_TAG_PREPAREEMAIL = "prepemail";

    /**
     * Runs one async task at a time with its progress UI, and routes progress and completion back
     * to onProgressStep and onTaskComplete.
     */
    private AsyncTaskManager  mAsyncTaskManager;

    /**
     * Null until SetActParams has seen an opened file. It is rebuilt each time that happens, and
     * the bookmark operations call notifyDataSetChanged on it.
     */
    private BMAdapter mAdapter;

    //Constants 
    public static final String TAG_SPEECH_DLG = "speechdlg";
    /**
     * Fragment tags. dlgFinished and msgFinished dispatch on them, so each value must differ from
     * the others.
     */
    public static final String TAG_STREAMS_DLG = "streamsdlg";
    public static final String TAG_FILE_PROP_DLG = "filepropdlg";
    public static final String TAG_BMEDIT_DLG = "bmeditdlg";

    public static final String TAG_DEL_BM_MSG = "delbm";

    /**
     * Restores any retained async task first, so that its callbacks keep matching after a
     * configuration change. It then wires up the views, rebuilds the GL renderer, and opens a file
     * or URL passed in the launching intent.
     */
    @Override 
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        Object data = getLastNonConfigurationInstance();
        // A task kept by onRetainNonConfigurationInstance is matched by tag to the field it came
        // from, so the identity checks in onProgressStep and onTaskComplete still succeed in this
        // new instance.
        if ((data != null) && (data instanceof AsyncProgressTask))
        {
            AsyncProgressTask retainedAsyncTask = (AsyncProgressTask)data;
            if (retainedAsyncTask.getTaskTag().equals(TASK_TAG_OPENURL))
                mOpenURLTask = retainedAsyncTask;
            if (retainedAsyncTask.getTaskTag().equals(TASK_TAG_PREPAREEMAIL))
                mPrepareEmailTask = retainedAsyncTask;
            if (retainedAsyncTask.getTaskTag().equals(TASK_TAG_GETFRAME))
                mGetFrameTask = retainedAsyncTask;
            // Hands the task to the new manager so its progress UI and callbacks attach to this
            // instance.
            mAsyncTaskManager.handleRetainedTask(data);
        }

        // Window features must be requested before setContentView; Android throws if a feature is
        // requested after the content is set.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.bmlist);

        mbPosTracking = false;

        mTitleL = (TextView)findViewById(R.id.left_text);
        mTitleR = (TextView)findViewById(R.id.right_text);

        mCtrlPanel = (ViewGroup)findViewById(R.id.CtrlPanel);
        // Long-pressing the panel opens the options menu. Long-presses on child views also pass up
        // to it, which the size check in onCreateContextMenu accounts for.
        registerForContextMenu(mCtrlPanel); 

        Button b = (Button)findViewById(R.id.fileopen); 
        b.setOnClickListener(this);

        mBtnPlay = (Button)findViewById(R.id.play); 
        mBtnPlay.setOnClickListener(this);

        mBtnStop = (Button)findViewById(R.id.stop); 
        mBtnStop.setOnClickListener(this);

        mBtnL = (Button)findViewById(R.id.left); 
        mBtnL.setOnClickListener(this);

        mBtnR = (Button)findViewById(R.id.right); 
        mBtnR.setOnClickListener(this);
        // Long-pressing either step button opens the step size menu, and long-pressing play opens
        // the speed menu.
        registerForContextMenu(mBtnL);
        registerForContextMenu(mBtnR);
        registerForContextMenu(mBtnPlay);

        mPosBar = (SeekBar)findViewById(R.id.pos_bar); 
        mPosBar.setOnSeekBarChangeListener(this);
        // The bar runs from 0 to 2048, so a bar value maps to the sample total * progress / 2048.
        mPosBar.setMax(POS_BAR_RESOLUTION);

        {
            // A renderer still held by MainApp belongs to the previous instance of this activity,
            // so it is deleted before this view creates its own.
            GLRenderer glRenderer;
            glRenderer = MainApp.GetGLVidRenderer();
            if (glRenderer != null)
            {
                //We are here because of the activity re-creation 	
                glRenderer.DeleteGLRenderer();
            }
        }  
        mGlSurfaceView = (GLView)findViewById(R.id.gl_vid_view); 
        mGlSurfaceView.createGLRenderer();

        // Published globally so static code and background tasks draw into this view.
        MainApp.SetGLVidView(mGlSurfaceView);

        //Get view from parent activity 
        ListView lv = getListView();
        // Shown in place of the list when the adapter is missing or empty; SetActParams sets its
        // text.
        lv.setEmptyView(findViewById(R.id.empty)); 
        registerForContextMenu(lv); 

        // SetActParams attaches the adapter and may start the timers. UpdatePos and SetEnabling
        // then reflect whatever file MainApp already holds, which can be one kept from before a
        // recreation.
        SetActParams();
        UpdatePos();
        SetEnabling();

        //Request permissions for Android 6
        if ((Build.VERSION.SDK_INT < 23) || (checkMyPermissions()))
            mbHasPerm = true;

        // Path or URL passed by the launcher under FILETOOPEN. It is null when the intent has no
        // extras, and in that case the else branch only sizes the video area.
        String sFile = "";
        Bundle extras = getIntent().getExtras();
        if (extras==null)
            sFile= null;
        else 
            sFile = extras.getString("FILETOOPEN");
        if ((sFile != null) && (sFile.length() > 0))
        {
            // Tells whether FILETOOPEN is a link to open asynchronously rather than a local path.
            boolean bURL = extras.getBoolean("ISURLTOOPEN");

            //Reset 
            extras.putString("FILETOOPEN", ""); 
            // The extra is blanked and written back into the intent, so a recreated activity,
            // which receives the same intent, does not open the file a second time.
            getIntent().putExtras(extras);

            //Check if file is already opened 
            boolean bAlreadyOpened = false; 
            // If the name matches the file MainApp already holds (ignoring case), reopening is
            // skipped. OnFileOpened still runs to refresh the screen and restore the saved
            // position.
            DCRFileJ dcrFile = MainApp.GetDCRFile();
            if (dcrFile != null) 
            {
                String sOpenedFile = dcrFile.GetDCRFileName();
                if (sOpenedFile.equalsIgnoreCase(sFile))
                    bAlreadyOpened = true; 
            }

            // A URL opens asynchronously, so OnFileOpened runs later from onProgressStep, starting
            // at sample 0.
            if (bURL)
                OpenLink(sFile, false);
            else 
            {
                // The saved position is restored (false) only when the open succeeds or the file
                // was already open. A failed open has already shown its own message box.
                if ((bAlreadyOpened) || OpenDCRFileStatic(this, sFile))
                    OnFileOpened(false); 
            }
        }
        else 
            UpdateVideoArea(); 

        // Drawing resumes only when a native player already exists, which happens when playback
        // survived the recreation.
        boolean bIsPlaying = (MainApp.GetNativePlayer() != null);
        if (!bIsPlaying)
            mGlSurfaceView.PauseGLDrawing();
        else 
            mGlSurfaceView.ResumeGLDrawing();
    }

    /**
     * Returns the running task, if any, so the next instance can get it back through
     * getLastNonConfigurationInstance in onCreate.
     */
    @Override 
    public Object onRetainNonConfigurationInstance() 
    {
        return mAsyncTaskManager.retainTask(); 
    }

    /**
     * Polls the URL being opened on each progress step. CheckOpenURLStatus returns "*" while
     * opening goes on, an empty string on success, and an error message otherwise. Steps from any
     * other task are ignored here.
     */
    @Override  
    public void onProgressStep( AsyncProgressTask asyncTask, String sDescription )
    {
        if (asyncTask == mOpenURLTask) 
        {
            DCRFileJ url = MainApp.GetDCRURL(); 
            // If MainApp no longer holds the URL, there is nothing left to poll, so the task is
            // completed and cancelled.
            if (url == null)
            {
                mAsyncTaskManager.onComplete();
                if (asyncTask != null)
                {
                    asyncTask.EndTask();
                    asyncTask.cancel(true);
                }
                return;
            }

            String sStatus = url.CheckOpenURLStatus();
            if (sStatus.equals("*"))
                return;	//Still processing opening file

            // Both success and failure end the task before acting on the status, so the progress
            // UI is gone before the list refresh or the message box.
            mAsyncTaskManager.onComplete();
            if (asyncTask != null)
            {
                asyncTask.EndTask();
                asyncTask.cancel(true);
            }

            if (sStatus.equals("")) 
            {
                // The URL slot is cleared but the stream is not closed, because the same object
                // becomes the open file.
                MainApp.SetDCRURL(null);
                if (!SetDCRFileStatic(this, url))
                    return; 
                OnFileOpened(true);
            }
            else 
            {
                // On failure the half-open stream is closed before the slot is cleared, then the
                // status text is shown as the error.
                MainApp.CloseDCRURL();
                MainApp.SetDCRURL(null);
                Utils.MsgBoxErr(this, sStatus);
            }
        }      
    } 

    /**
     * Called for finished and cancelled tasks alike. The task may be null, so each branch checks
     * it before comparing identity.
     */
    @Override 
    public void onTaskComplete( AsyncProgressTask task ) 
    {	
        boolean bCancelled = false; 
        if (task != null)
            bCancelled = task.isCancelled();
        DCRFileJ.Prot("onTaskComplete: " + (task == null ? "null" : task.getTaskTag()) + " cancelled=" + (task == null ? "?" : bCancelled + ""));

        //Cleanup 
        if ((task != null) && (task == mOpenURLTask) && (task.isCancelled()) && (MainApp.GetDCRURL() != null))
        {
            //We need to close opening stream 
            MainApp.CloseDCRURL();
            // Clearing the slot after closing keeps GetDCRURL null, and onProgressStep treats a
            // null URL as nothing left to poll.
            MainApp.SetDCRURL(null);
        }

        // When the frame task ends, whether finished or cancelled, any network reads on the open
        // file are aborted. The early return when no file is open also skips the debug email
        // branch, which cannot match this task.
        if ((task != null) && (task == mGetFrameTask))
        {
            DCRFileJ dcrFile = MainApp.GetDCRFile();
            if (dcrFile == null)
                return;
            dcrFile.AbortInetOperations();
        }

        // m_sSentDebugFile is set inside the background job once the archive name is chosen, so an
        // empty value means the job never got that far.
        if ((task != null) && (task == mPrepareEmailTask) && (m_sSentDebugFile.length() > 0))
        {
            // A cancelled job may have left a partial archive, so it is deleted and the name
            // cleared.
            if (task.isCancelled())
            {
                try
                {
                    File fDebugInfo = new File(m_sSentDebugFile);
                    if (fDebugInfo.exists())
                        fDebugInfo.delete();
                    m_sSentDebugFile = "";
                }
                catch (Throwable e)
                {
                    DCRFileJ.Prot("!!! " + String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), e));
                }
            } 
            else
            {
                // The zip is offered through a send intent with any MIME type, which
                // Utils.createEmailOnlyChooserIntent wraps into a chooser.
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("*/*");
                Uri csvUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    csvUri = FileProvider.getUriForFile(this,
                                                        getApplicationContext().getPackageName() + ".provider",
                                                        new File(m_sSentDebugFile));
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                else
                    csvUri = Uri.fromFile(new File(m_sSentDebugFile));
                i.putExtra(Intent.EXTRA_STREAM, csvUri);
                i.putExtra(android.content.Intent.EXTRA_EMAIL,
                           new String[]{MainApp.getAppContext().getString(R.string.def_debug_address)});
                i.putExtra(android.content.Intent.EXTRA_SUBJECT,
                           MainApp.getAppContext().getString(R.string.def_debug_subj));
                i.putExtra(android.content.Intent.EXTRA_TEXT,
                           MainApp.getAppContext().getString(R.string.def_debug_txt));

                // The ACTIVITY_SEND_DEBUG_RESULT code makes onActivityResult mark the archive for
                // removal once the chooser returns.
                startActivityForResult(Utils.createEmailOnlyChooserIntent(i,
                                           MainApp.getAppContext().getString(R.string.mail_chooser_title)),
                                           ACTIVITY_SEND_DEBUG_RESULT);
            }
        }
    }

    /**
     * Decodes the frame at pos for one video channel inside an async task; SetPos uses it for
     * remote files with video. The task reports success when DecVideoForPos returns non-zero, and
     * it asks the GL view held in MainApp to update from doInBackground.
     */
    private void AsyncGetVideoForPos(final int video_channel, final long pos)
    {
        DCRFileJ url = MainApp.GetDCRFile();
        if (url == null)
            return; 

        // Replacing mGetFrameTask makes onTaskComplete react only to the newest frame task.
        mGetFrameTask = new AsyncProgressTask(TASK_TAG_GETFRAME, getString(R.string.get_vid_frame)) 
        {
            protected Boolean doInBackground(Void... junk)
            {
                Boolean bRes = false;

                {
                    DCRFileJ dcrFile = MainApp.GetDCRFile();
                    // The file is read again inside the job, so the job uses whatever file is
                    // current when it runs and skips decoding if the task was already cancelled or
                    // no file is open.
                    if (!isCancelled() && (dcrFile != null))
                    {
                        int nRes = dcrFile.DecVideoForPos(video_channel, pos);
                        DCRFileJ.Prot(String.format("DecVideoForPos[ch=%d]=%d", video_channel, nRes));
                        GLView glView = MainApp.GetGLVidView();
                        if (glView != null)
                            glView.UpdateGLView();
                        bRes = (nRes != 0);
                    }
                }
                return bRes;					
            }
        };
        mAsyncTaskManager.setupTask(mGetFrameTask); 
    }

    /**
     * Binds the bookmark list to the open file and picks the text for the empty view. Timers start
     * only if a player already exists, and the status timer only for a remote file.
     */
    private void SetActParams()
    {
        DCRFileJ dcrFile = MainApp.GetDCRFile();
        TextView tv = (TextView)findViewById(R.id.empty);
        if ((dcrFile != null) && (dcrFile.IsFileOpened()))
        {
            //Create list view adapter
            mAdapter = new BMAdapter(this, dcrFile.GetBookmarks(), dcrFile);
            setListAdapter(mAdapter);

            mAdapter.notifyDataSetChanged();
            if (MainApp.GetNativePlayer() != null)
            {
                if (dcrFile.m_bRemote)
                    StartTimer();
                StartPlayTimer();
            }
            tv.setText(R.string.bmlist_nobookmarks);
        }
        else 
            tv.setText(R.string.bmlist_nofile);
    }

    /**
     * Settings are written on every pause, so speed, step and the remembered position survive even
     * if the process is killed afterwards.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        mGlSurfaceView.onPause();
        Sett.WriteSett();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mGlSurfaceView.onResume();

        //Start video drawing and the timers that onStop removed if playing
        boolean bIsPlaying = (MainApp.GetNativePlayer() != null);
        if (bIsPlaying)
        {
            mGlSurfaceView.ResumeGLDrawing();	
            // Assumes that a file is open whenever a player exists, because GetDCRFile is used
            // here without a null check.
            if (MainApp.GetDCRFile().m_bRemote)
                StartTimer();
            StartPlayTimer();
        }

        // Settings are reloaded on each resume, so values changed while this screen was hidden are
        // used.
        Sett.ReadSett();

        // Forces onPrepareOptionsMenu to run again, so item visibility follows the current file
        // and search setting.
        invalidateOptionsMenu();        
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Both handlers repost themselves, so they are removed here to stop UI updates while the
        // activity is not visible. onResume starts them again while playing.
        StopTimer();
        StopPlayTimer();
        // The GL view gets its own stop call after both timers are removed.
        mGlSurfaceView.onStop();  
    }

    @Override
    protected void onDestroy() 
    {	
        if (isFinishing())
            DCRFileJ.Prot(getClass().getName() + "::" + Thread.currentThread().getStackTrace()[2].getMethodName() + " OnDestroy (finishing=true)");
        super.onDestroy();
        // Drawing stops after super.onDestroy, and then the global reference is cleared so static
        // code and later tasks no longer reach this destroyed view.
        mGlSurfaceView.stopGLDrawing();	
        //Clear reference to GL view
        MainApp.SetGLVidView(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Items that need a file are hidden while nothing is open. Search is shown only when no async
     * task is running and a search URL is set in Sett.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        DCRFileJ dcrFile = MainApp.GetDCRFile();

        MenuItem item; 

        item = menu.findItem(R.id.menu_main_prop);
        if (item != null)
            item.setVisible(dcrFile != null);

        item = menu.findItem(R.id.menu_main_streams);
        if (item != null)
            item.setVisible(dcrFile != null);

        item = menu.findItem(R.id.menu_main_speechenh);
        if (item != null)
            item.setVisible(dcrFile != null);

        item = menu.findItem(R.id.menu_main_lwasearch);
        if (item != null)
            item.setVisible((!mAsyncTaskManager.isWorking()) && (!Sett.m_sLWAURL.isEmpty()));

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialogs report back through dlgFinished because this activity is passed as their callback.
     * The method returns true for every item, including ids it does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        //Get current item ID
        int iId = item.getItemId();
        if (iId == R.id.menu_main_prop)
            DlgBase.showDlg(this, 
                            this, 
                            TAG_FILE_PROP_DLG, 
                            R.layout.fileprop_dlg, 
                            FilePropDlg.class);
        else if (iId == R.id.menu_main_streams)
            DlgBase.showDlg(this, 
                            this, 
                            TAG_STREAMS_DLG,	
                            R.layout.streams_dlg, 
                            StreamsSelDlg.class);
        else if (iId == R.id.menu_main_speechenh)
            DlgBase.showDlg(this, 
                            this, 
                            TAG_SPEECH_DLG, 
                            R.layout.speech_dlg, 
                            SpeechDlg.class);
        else if (iId == R.id.menu_main_lwasearch)
        {
            // The chosen link comes back in onActivityResult under
            // LWA_SEARCH_ACTIVITY_REQUEST_CODE and is opened with OpenLink.
            startActivityForResult(new Intent(MainApp.getAppContext(), LWASearchActivity.class), LWA_SEARCH_ACTIVITY_REQUEST_CODE);
        }
        else if (iId == R.id.menu_main_sett)
        {
            startActivity(new Intent(MainApp.getAppContext(), MainPrefsActivity.class));
        }
        else if (iId == R.id.menu_main_help)
        {
            startActivity(new Intent(this, HelpActivity.class));
        }
        else if (iId == R.id.menu_main_debinfo)
        {
            // Starts the background job that zips logs; onTaskComplete then offers the archive by
            // email.
            SendDebugInfo();
        }
        else if (iId == R.id.menu_main_about)
        {
            try 
            {
                // AboutDlg.create can throw NameNotFoundException. That case is only printed, and
                // no dialog appears.
                AlertDialog dialog = AboutDlg.create(this);
                dialog.show();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Builds one of four menus depending on which view was long-pressed. With no file open the
     * method returns early, so the menu holds only what super added.
     */
    @Override  
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        DCRFileJ dcrFile = MainApp.GetDCRFile();
        if (dcrFile == null)
            return; 
        if (v == getListView())
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.bm_context_menu, menu);
            menu.setHeaderTitle(R.string.bm_ctx_menu_name);

            // info.position is the long-pressed row. bOpEnabled depends only on that row, so it
            // has the same value for every item in the loop.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            boolean bOpEnabled; 
            for (int i = 0, n = menu.size(); i < n; i++)
            {
                MenuItem item = menu.getItem(i);
                int iId = item.getItemId(); 
                bOpEnabled = (dcrFile.IsEditOpEnabled(dcrFile.GetBMid(info.position), true)); 
                switch (iId)
                {
                // Adding is allowed from any row, including none, unless the file is read-only,
                // because a new bookmark is placed at the current sample.
                case R.id.bm_ctx_menu_add:
                {
                    item.setEnabled(!dcrFile.m_bReadOnly);
                    break;
                }
                case R.id.bm_ctx_menu_del:
                {
                    item.setEnabled((info.position >= 0) && (!dcrFile.m_bReadOnly) && bOpEnabled);
                    break;
                }
                case R.id.bm_ctx_menu_edit:
                {
                    item.setEnabled(info.position >= 0);
                    break;
                }
                case R.id.bm_ctx_menu_go_to_bm:
                {
                    item.setEnabled(info.position >= 0);
                    break;
                }
                case R.id.bm_ctx_menu_repos:
                {
                    item.setEnabled((info.position >= 0) && (!dcrFile.m_bReadOnly) && bOpEnabled);
                    break;
                }
                }
            }
        }
        else if ((v == mBtnL) || (v == mBtnR))
        {
            // Items go in group 1 and that group is made exclusively checkable, giving radio
            // buttons. The current step is found by comparing step values, not names.
            menu.setHeaderTitle(R.string.step_ctx_menu_title);

            int i, n = Sett.acStepNames.length; 
            for (i = 0; i < n; i++) 
            {
                MenuItem item = menu.add(1, IDM_MENU_STEP_FIRST + i, i, Sett.acStepNames[i]);	
                if (Sett.adStepVals[i] == Sett.m_nCurrStep)
                    item.setChecked(true);
            }
            menu.setGroupCheckable(1, true, true);

            // Cancel uses IDM_MENU_STEP_LAST in group 0, so it sits outside the radio group, and
            // onContextItemSelected treats that id as a no-op.
            menu.add(0, IDM_MENU_STEP_LAST, Sett.acStepNames. length, R.string.btn_cancel);
        }
        else if (v == mBtnPlay) 
        {

            menu.setHeaderTitle(R.string.speed_ctx_menu_title);

            int i, n = Sett.afSpeeds.length; 
            for (i = 0; i < n; i++) 
            {
                // A speed of 1.5 is shown as "x1.5". The current one is matched by exact float
                // equality with m_fPlaySpeedLast.
                String title = String.format("x%3.1f", Sett.afSpeeds[i]); 
                MenuItem item = menu.add(1, IDM_MENU_SPEED_FIRST + i, i, title);	
                if (Sett.afSpeeds[i] == Sett.m_fPlaySpeedLast)
                    item.setChecked(true);
            }
            menu.setGroupCheckable(1, true, true);

            // Cancel for the speed menu uses IDM_MENU_SPEED_LAST, which onContextItemSelected
            // accepts without acting.
            menu.add(0, IDM_MENU_SPEED_LAST, Sett.afSpeeds.length, R.string.btn_cancel);
        }
        else if ((v == mCtrlPanel) && (menu.size() == 0))
        {
            // Android passes a long-press up to each parent view, so the panel is also reached
            // after a registered button has built its menu. The size check in the branch condition
            // adds the options only when the panel itself was pressed.
            menu.setHeaderTitle(R.string.ctrl_ctx_menu_title);

            menu.add(0, IDM_MENU_OPT_AUDVID, 0, R.string.ctrl_ctx_menu_item_aud_vid);
            menu.add(0, IDM_MENU_OPT_ENH, 0, R.string.ctrl_ctx_menu_item_enh);
            MenuItem item = menu.add(0, IDM_MENU_OPT_PROP, 0, R.string.ctrl_ctx_menu_item_prop);
            item.setEnabled(true);
            // Cancel reuses the step Cancel id, so its selection is handled as a no-op inside the
            // step range.
            menu.add(0, IDM_MENU_STEP_LAST, Sett.acStepNames. length, R.string.btn_cancel);
        }
    }

    /**
     * Dispatches by id range first (options, step, speed), then by bookmark menu resource id. The
     * range checks come first because items built for buttons and the panel carry no
     * AdapterContextMenuInfo, and the bookmark branch returns false when the info is null.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int  iId = item.getItemId();

        if ((iId >= IDM_MENU_OPT_FIRST) && (iId <= IDM_MENU_OPT_LAST))
        {
            if (iId == IDM_MENU_OPT_AUDVID)
                DlgBase.showDlg(this, 
                                this, 
                                TAG_STREAMS_DLG,	
                                R.layout.streams_dlg, 
                                StreamsSelDlg.class);
            else if (iId == IDM_MENU_OPT_ENH)
                DlgBase.showDlg(this, 
                                this, 
                                TAG_SPEECH_DLG, 
                                R.layout.speech_dlg, 
                                SpeechDlg.class);
            else if (iId == IDM_MENU_OPT_PROP)
                DlgBase.showDlg(this, 
                                this, 
                                TAG_FILE_PROP_DLG, 
                                R.layout.fileprop_dlg, 
                                FilePropDlg.class);
            return true; 
        }

        if ((iId >= IDM_MENU_STEP_FIRST) && (iId <= IDM_MENU_STEP_LAST))
        {
            if (iId < IDM_MENU_STEP_LAST)
            {
                // Maps the id back to an array index: with IDM_MENU_STEP_FIRST = 1, id 3 selects
                // adStepVals[2]. The new step is saved at once.
                Sett.m_nCurrStep = Sett.adStepVals[iId - IDM_MENU_STEP_FIRST]; 
                Sett.WriteSett();
            }
            return true; 
        }

        if ((iId >= IDM_MENU_SPEED_FIRST) && (iId <= IDM_MENU_SPEED_LAST))
        {
            if (iId < IDM_MENU_SPEED_LAST)
            {
                // The previous speed is replaced only when the choice differs, so picking the
                // current speed again keeps the partner used by the play-button toggle.
                if (Sett.m_fPlaySpeedLast != Sett.afSpeeds[iId - IDM_MENU_SPEED_FIRST])
                {
                    Sett.m_fPlaySpeedPrev = Sett.m_fPlaySpeedLast;
                    Sett.m_fPlaySpeedLast = Sett.afSpeeds[iId - IDM_MENU_SPEED_FIRST];
                }
                // A non-zero speed skips the toggle in StartPlaying, so playback restarts at
                // exactly the chosen speed, even if nothing was playing.
                StartPlaying(Sett.m_fPlaySpeedLast); 
                SetEnabling();
            }
            return true; 
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        if (info == null)
            return false;

        int id = item.getItemId();

        if (id == R.id.bm_ctx_menu_go_to_bm)
        {
            GoToBookmark(info.position);
            return true;
        }

        if (id == R.id.bm_ctx_menu_add)
        {
            AddBookmark(info.position);
            return true;
        }

        if (id == R.id.bm_ctx_menu_edit)
        {
            EditBookmark(info.position);	
            return true;
        }

        if (id == R.id.bm_ctx_menu_repos)
        {
            ReposBookmark(info.position);
            return true;
        }

        if (id == R.id.bm_ctx_menu_del)
        {
            DelBookmark(info.position);
            return true;
        }

        // The bookmark menu's own Cancel item is consumed with no action.
        if (id == R.id.bm_ctx_menu_cancel)
            return true;

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // A tap on a row jumps to that bookmark, the same as the context menu's go-to item.
        GoToBookmark(position);
    }

    /**
     * Moves the file position only for user changes made between start and stop of tracking; the
     * player is restarted only when the drag ends. Example: 1,000,000 total samples and progress
     * 1024 give sample 500,000.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
    {
        if (mbPosTracking && fromUser)
        {
            DCRFileJ dcrFile = MainApp.GetDCRFile();
            if (dcrFile == null)
                return; 

            long i64Pos = dcrFile.GetTotalSamples();
            progress = mPosBar.getProgress();
            i64Pos = (i64Pos * progress) / POS_BAR_RESOLUTION;
            dcrFile.SetCurrentSample(i64Pos);
            // mbPosTracking is still true here, so UpdatePos changes only the titles and leaves
            // the bar and bookmark selection alone.
            UpdatePos();	
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) 
    {
        mbPosTracking = true;
    }

    /**
     * mbPosTracking is cleared first so that the UpdatePos inside SetPos moves the bar and
     * bookmark selection again. SetPos also restarts the player or decodes a frame at the released
     * position.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) 
    {
        mbPosTracking = false;

        DCRFileJ dcrFile = MainApp.GetDCRFile();
        if (dcrFile == null)
            return;

        long i64Pos = dcrFile.GetTotalSamples();
        int progress = mPosBar.getProgress();
        i64Pos = (i64Pos * progress) / POS_BAR_RESOLUTION;
        SetPos(i64Pos);	
    }

    public void onClick(View v) 
    {
        switch (v.getId()) 
        {
        case R.id.play: 
        	// Speed 0 means no explicit choice. A running player then toggles between 1 and the
        	// other remembered speed, and a stopped one starts at the last speed.
        	StartPlaying(0);
        	SetEnabling();
        	break;

        case R.id.stop: 
        	// UpdatePos stores the reached position for a local file in the recent list, and
        	// WriteSett then persists it.
        	StopPlaying();
        	mGlSurfaceView.PauseGLDrawing();
        	UpdatePos();
        	Sett.WriteSett();
        	SetEnabling();
        	break;

        case R.id.fileopen: 
        {
        	// From API 30 (R), browsing arbitrary files needs all-files access. Without it the
        	// user is sent to the settings page, and onActivityResult opens the file selector
        	// afterwards if access was granted.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        	{
        		if(!Environment.isExternalStorageManager()){
        			try {
        				// The page for this package is tried first. If starting it throws, the
        				// general all-files access page is opened instead.
        				Uri uri = Uri.parse("package:com.evmenix.DCRPlayer");

        				startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri), MANAGE_FILES_ACTIVITY_REQUEST_CODE);
        			} catch (Exception ex){
        				Intent intent = new Intent();
        				intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
        				startActivityForResult(intent, MANAGE_FILES_ACTIVITY_REQUEST_CODE);
        			}

        			return;
        		}
        	}
            //Open 
            startActivityForResult(new Intent(getApplicationContext(), FileSelActivity.class), FILE_EXPLORER_ACTIVITY_REQUEST_CODE);
            // The selector's result arrives in onActivityResult under
            // FILE_EXPLORER_ACTIVITY_REQUEST_CODE.
            break;
        }
        case R.id.left: 
        {
            // true steps back, false steps forward, by the current step size.
            GoToLeftOrRight(true);
            break;
        }
        case R.id.right: 
        {
            GoToLeftOrRight(false);
            break;
        }
        }
    }

    /**
     * Starts opening a remote recording into a temporary local copy. OpenDCRURL only starts the
     * work. The object waits in MainApp's URL slot, and the task's progress steps drive polling in
     * onProgressStep. When isLwa is true, MainApp.m_sLWAFileTry is copied to m_sLWAFile.
     */
    public void OpenLink(String sURL, boolean isLwa)
    {
        DCRFileJ.Prot(String.format("Open URL [%s]", sURL));
        String sErrMsg; 
        String sFileCopy = Utils.GetTmpFileName(this);

        // Without a temporary file name nothing is opened and no message is shown.
        if (sFileCopy == null)
            return;

        DCRFileJ dcrFile = new DCRFileJ(); 
        sErrMsg = dcrFile.OpenDCRURL(sURL, sFileCopy);

        // A non-empty string from OpenDCRURL is an error; the URL is then never stored and no task
        // starts.
        if (sErrMsg.length() > 0)
        {
            Utils.MsgBoxErr(this, sErrMsg);
            return;
        }

        if (isLwa)
            MainApp.m_sLWAFile = MainApp.m_sLWAFileTry;
        MainApp.SetDCRURL(dcrFile);

        //Start asynchronous activity
        mOpenURLTask = new OpenURLTask(TASK_TAG_OPENURL, getString(R.string.opening_dlg_progress));
        // The task's progress steps call onProgressStep, which finishes the open when the status
        // is no longer "*".
        mAsyncTaskManager.setupTask(mOpenURLTask);
    }

    /**
     * Static so other activities can open a file. It loads the native libraries, checks that the
     * path exists, opens it, then stops playback and replaces the file in MainApp. Any failure
     * shows a message box on the given activity and returns false, leaving the previous file in
     * MainApp.
     */
    public static boolean OpenDCRFileStatic(Activity activity, String sFile)
    {
        DCRFileJ.Prot(activity.getClass().getName() + "::" + Thread.currentThread().getStackTrace()[2].getMethodName() + "  Try to open: [" + sFile + "]");
        String sErrMsg; 

        sErrMsg = LibLoader.LoadLibs();
        DCRFileJ dcrFile = new DCRFileJ();
        if (sErrMsg.length() > 0)
        {
            Utils.MsgBoxErr(activity, sErrMsg);
            return false;
        }

        File f = new File(sFile);
        if (!f.exists())
        {
            sErrMsg = String.format(MainApp.getAppContext().getString(R.string.err_file_not_exist), sFile);
            Utils.MsgBoxErr(activity, sErrMsg);
            return false;
        }

        // An empty string from OpenDCRFile means success; anything else is the message to show.
        sErrMsg = dcrFile.OpenDCRFile(sFile);

        if (sErrMsg.length() > 0)
        {
            Utils.MsgBoxErr(activity, sErrMsg);
            return false;
        }

        DCRFileJ.Prot(activity.getClass().getName() + "::" + Thread.currentThread().getStackTrace()[2].getMethodName() + " File: [" + sFile + "] opened");

        //Stop playing if was playing before 
        StopPlaying();

        //Store reference to open file
        MainApp.SetDCRFile(dcrFile);

        //Remember this file as recently opened 
        Sett.AddFileToRecent(sFile);

        // Playback is stopped before the new file is stored, so no player keeps running against a
        // file that MainApp no longer holds.
        return true; 
    }

    /**
     * Installs an object that is already open, as onProgressStep does for a finished URL. It stops
     * playback first and returns true in every case.
     */
    public static boolean SetDCRFileStatic(Activity activity, DCRFileJ dcrFile)
    {
        //Stop playing if was playing before 
        StopPlaying();

        //Store reference to open file
        MainApp.SetDCRFile(dcrFile);

        return true; 
    }

    /**
     * With bAtStart true playback starts at sample 0, as for URLs. Otherwise the position stored
     * for the last recent file is restored. The file itself must already be in MainApp.
     */
    public final void OnFileOpened(boolean bAtStart)
    {
        SetActParams();
        UpdateVideoArea();
        long pos = (bAtStart) ? 0 : Sett.m_RecentFiles.GetPosForLastFile(); 
        SetPos(pos);
        SetEnabling();
    }

    /**
     * Shows the GL view only when the file has at least one video stream and a channel is selected
     * (-1 means none); otherwise the view is set to GONE.
     */
    public final void UpdateVideoArea()
    {
        DCRFileJ dcrFile = MainApp.GetDCRFile(); 
        boolean bShowVideoArea = false; 
        if ((dcrFile != null) && (dcrFile.m_nVidStreams > 0) && (dcrFile.m_nVidChannel != -1))
            bShowVideoArea = true; 
        findViewById(R.id.gl_vid_view).setVisibility((bShowVideoArea) ? View.VISIBLE : View.GONE);
    }

    /**
     * Restarts playback from the current sample. When already playing, each call with new_speed 0
     * (no explicit choice) toggles between speed 1 and the other remembered speed. Example: playing
     * at 1 with prev 2 gives last 2 and prev 1. Pressing again gives prev 2 and last 1. An explicit
     * new_speed has already been set by the speed menu and is played as it is.
     */
    public final void StartPlaying(float new_speed)
    {
        DCRFileJ.Prot("StartPlaying()->");
        String sErrMsg = ""; 
        DCRFileJ dcrFile = MainApp.GetDCRFile();
        if (dcrFile == null)
            return;

        // Must be read before StopPlaying clears the player, since it decides whether a speed
        // toggle applies.
        boolean bWasPlaying = (MainApp.GetNativePlayer() != null);

        //Stop playing if was playing before 
        StopPlaying();

        if (bWasPlaying && (new_speed == 0))
        {
            if (Sett.m_fPlaySpeedLast == 1)
            {
                Sett.m_fPlaySpeedLast = Sett.m_fPlaySpeedPrev; 
                Sett.m_fPlaySpeedPrev = 1; 
            }
            else 
            {
                Sett.m_fPlaySpeedPrev = Sett.m_fPlaySpeedLast; 
                Sett.m_fPlaySpeedLast = 1; 
            }
            Sett.WriteSett();
        }
        // A new native player is built for every start. If init or start fails it is deinitialised
        // and not stored, so MainApp keeps no player and the app stays stopped.
        DCRNativePlayer dcrPlayer = new DCRNativePlayer(); 
        sErrMsg = dcrPlayer.InitDCRPlayer(dcrFile); 

        if (sErrMsg.length() == 0)
            sErrMsg = dcrPlayer.StartNativePlaying(dcrFile.GetCurrentSample(), Sett.m_fPlaySpeedLast);

        if (sErrMsg.length() > 0)
        {
            //Deinit 
            dcrPlayer.DeinitDCRPlayer();
            Utils.MsgBoxErr(this, sErrMsg);
        }
        else 
        {
            //Store reference to a player 
            MainApp.SetNativePlayer(dcrPlayer);
        }

        //Resume video drawing if playing
        mGlSurfaceView.ResumeGLDrawing();	

        //Now we are playing. Update UI
        UpdatePos();

        //We need to start specific timer if playing network stream
        if (dcrFile.m_bRemote)
            StartTimer();

        //Start timer to sync video playing 
        StartPlayTimer();

        // Drawing, position update and both timers run even after a failed start. With no player
        // in MainApp, the play loop exits on its first tick.
        DCRFileJ.Prot("StartPlaying()<-");
    }

    /**
     * Static so that opening a file can stop playback from any activity; it reaches the view
     * through MainApp. Clearing the MainApp reference is what ends playback here. The play loop
     * then finds no player and stops reposting.
     */
    public static void StopPlaying()
    {
        DCRFileJ.Prot("StopPlaying()->");
        GLView glView = MainApp.GetGLVidView();		
        if (glView != null)
            glView.PauseGLDrawing();
        if (MainApp.GetNativePlayer() != null)
        {
            MainApp.SetNativePlayer(null);	

            //Abort any network io 
            DCRFileJ dcrFile = MainApp.GetDCRFile();
            // Network reads for the open file are aborted so a remote stream does not keep loading
            // after playback stops.
            if (dcrFile != null)
                dcrFile.AbortInetOperations();

            if (glView != null)
                glView.UpdateGLView();
        }
        DCRFileJ.Prot("StopPlaying()<-");
    }

    /**
     * The runnable is built once and reused. removeCallbacks before posting leaves at most one
     * pending copy, so repeated calls never run the loop twice.
     */
    public final void StartTimer() 
    {
        if (m_TimerHandler == null) 
            m_TimerHandler = new Handler();
        if (m_TimerTask == null)
            m_TimerTask = new Runnable() {
                @Override
                public void run() {
                    //Process events
                    long i64Time = SystemClock.uptimeMillis();

                    //Check if not playing or play started later         
                    if ((i64Time - m_LastPlayTime > 500) && (!mbPosTracking))
                    {
                        // Reached only when the play loop has not moved the position for over 500
                        // ms and no drag is in progress; the play loop sets m_LastPlayTime for
                        // remote files.
                        DCRFileJ dcrFile = MainApp.GetDCRFile();
                        if ((dcrFile != null) && (dcrFile.m_bRemote))
                        {							
                            String[] saTimePos = dcrFile.GetTimePosForSample(dcrFile.GetCurrentSample());
                            //Check if buffering
                            int iPercLoad = dcrFile.GetBufferingPerc();
                            // GetBufferingPerc of 0 shows plain buffering, a positive value shows
                            // the percentage, and a negative value shows only the time.
                            if (iPercLoad == 0)
                                mTitleL.setText(String.format(getString(R.string.title_buffering), saTimePos[0]));
                            else if (iPercLoad > 0)
                                mTitleL.setText(String.format(getString(R.string.title_buffering_perc), saTimePos[0], iPercLoad));
                            else 
                                mTitleL.setText(saTimePos[0]);
                        }
                    }
                    // Reposts on every tick, so this loop keeps running until StopTimer removes
                    // it, even after playback has ended.
                    m_TimerHandler.postDelayed(this, 500);
                }
            };
        m_TimerHandler.removeCallbacks(m_TimerTask);
        // The first tick runs after 200 ms; later ticks run every 500 ms.
        m_TimerHandler.postDelayed(m_TimerTask, 200);
    }

    public final void StopTimer() 
    {
        if (m_TimerHandler != null)
            m_TimerHandler.removeCallbacks(m_TimerTask);
    }

    /**
     * Resetting m_LastPlaySample to -1 makes the first valid position update the UI even if it
     * equals the last one seen.
     */
    public final void StartPlayTimer() 
    {
        m_LastPlaySample = -1; 

        if (m_PlayTimerHandler == null) 
            m_PlayTimerHandler = new Handler();
        if (m_PlayTimerTask == null)
            m_PlayTimerTask = new Runnable() {
                @Override
                public void run() {
                    DCRNativePlayer dcrPlayer = MainApp.GetNativePlayer();
                    DCRFileJ dcrFile = MainApp.GetDCRFile();

                    // Returns without reposting, so the loop ends once playback stops or the file
                    // is closed, and StartPlayTimer must be called again to restart it.
                    if ((dcrFile == null) || (dcrPlayer == null))
                        return;

                    //Check video position
                    long i64VidPos = dcrPlayer.GetPlayerPos();
                    // A value of -1 means the player has no position yet. An unchanged position
                    // skips all work for this tick.
                    if ((i64VidPos != -1) && (m_LastPlaySample != i64VidPos))
                    {
                        dcrFile.SetCurrentSample(i64VidPos);
                        long i64SkipTo = dcrPlayer.GetSkipToPos();
                        // GetSkipToPos returns -2 when the end of the file is reached and a
                        // positive sample when a jump is requested. Any other value means no jump.
                        if (i64SkipTo == -2)
                        { //Skip to end of file detected
                            StopPlaying();
                            mGlSurfaceView.PauseGLDrawing();
                            UpdatePos();
                            SetEnabling();
                            boolean bCanSetPos = true; 

                            // For a remote file, a network error stops the jump to the end and is
                            // shown instead.
                            if (dcrFile.m_bRemote)
                            {
                                String sNetErr = dcrFile.GetNetErr();
                                bCanSetPos = sNetErr.equals("");
                                if (!bCanSetPos)
                                    Utils.MsgBoxErr(BMActivity.this, sNetErr);
                            }
                            // The position moves to the last sample; with the player already
                            // stopped, SetPos decodes a frame there.
                            if (bCanSetPos)
                                SetPos(dcrFile.GetTotalSamples());
                        }
                        else if (i64SkipTo > 0)
                            SetPos(i64SkipTo);

                        // Marks progress so the status timer leaves the title alone for the next
                        // 500 ms.
                        if (dcrFile.m_bRemote)
                            m_LastPlayTime = SystemClock.uptimeMillis();

                        m_LastPlaySample = i64VidPos;
                        UpdatePos();	
                    }

                    //Schedule next wakeup 
                    m_PlayTimerHandler.postDelayed(this, 40);
                }
            };
        m_PlayTimerHandler.removeCallbacks(m_PlayTimerTask);

        // The first tick runs after 30 ms; later ticks run every 40 ms.
        m_PlayTimerHandler.postDelayed(m_PlayTimerTask, 30);
    }

    public final void StopPlayTimer() 
    {
        if (m_PlayTimerHandler != null)
            m_PlayTimerHandler.removeCallbacks(m_PlayTimerTask);
    }

    /**
     * Maps the list row to a bookmark id and jumps to its sample. A sample of -1 means the
     * bookmark has no position, and nothing happens.
     */
    private void GoToBookmark(int nIndx)
    {
        DCRFileJ dcrFile = MainApp.GetDCRFile();
        if (dcrFile == null)
            return; 
        long i64SampleToSet; 
        int nBmId = dcrFile.GetBMid(nIndx);
        i64SampleToSet = dcrFile.GetBMSample(nBmId); 
        if (i64SampleToSet == -1)
            return; 
        //Remember what we want to set 
        m_nBMToSet = nIndx; 
        // While m_nBMToSet holds the row, UpdatePos passes it to GetBMToSelForPos as the preferred
        // choice instead of the previous selection.
        SetPos(i64SampleToSet); 
        // UpdatePos clears it only when no drag is in progress, so it is cleared here as well.
        m_nBMToSet = -1; 
    }

    private void AddBookmark(int nIndx)
    {
        int iRes; 
        DCRFileJ dcrFile = MainApp.GetDCRFile();
        if (dcrFile == null)
            return; 

        // AddBM takes the current playback sample and returns the new row index, or -1 on failure.
        // On failure the file's own error text is shown, or a generic one if that is empty.
        iRes = dcrFile.AddBM(dcrFile.GetCurrentSample());
        if (iRes == -1)
        {
            //Get error from dcrFile
            String sError = dcrFile.GetDCRFileErr();
            if (sError.length() <= 0)
                sError = getString(R.string.err_add_bm);
            Utils.MsgBoxErr(this, sError);
            return;
        }

        // The list is reloaded so the new row exists before it is selected and scrolled into view.
        dcrFile.ReadBookmarks();
        dcrFile.m_nCurrBM = iRes;
        mAdapter.notifyDataSetChanged();
        SelectBM(iRes);

        // The row and mode reach BMEditDlg through MainApp statics; false marks the bookmark as
        // newly added. dlgFinished reloads the list when the dialog ends with OK.
        MainApp.m_nBMToEdit = iRes;
        MainApp.m_bIsBMEdit = false; 
        DlgBase.showDlg(this, 
                        this, 
                        TAG_BMEDIT_DLG, 
                        R.layout.bmedit_dlg, 
                        BMEditDlg.class);
    }

    private void EditBookmark(int nIndx)
    {
        // true marks an edit of an existing row for BMEditDlg.
        MainApp.m_nBMToEdit = nIndx;
        MainApp.m_bIsBMEdit = true; 
        DlgBase.showDlg(this, 
                        this, 
                        TAG_BMEDIT_DLG, 
                        R.layout.bmedit_dlg, 
                        BMEditDlg.class);	
    }

    /**
     * Moves the pressed bookmark to the current sample. ReposBM returns the row to select after
     * the list is reloaded, or -1 on failure.
     */
    private void ReposBookmark(int nIndx)
    {
        int iRes; 
        DCRFileJ dcrFile = MainApp.GetDCRFile();
        if (dcrFile == null)
            return; 

        int nBMToRepos = dcrFile.GetBMid(nIndx);
        long i64Pos = dcrFile.GetCurrentSample();

        iRes = dcrFile.ReposBM(nBMToRepos, i64Pos);
        if (iRes == -1)
        {
            //Get error from dcrFile
            String sError = dcrFile.GetDCRFileErr();
            if (sError.length() <= 0)
                sError = getString(R.string.err_add_bm);
            Utils.MsgBoxErr(this, sError);
            return;
        }

        dcrFile.ReadBookmarks();
        dcrFile.m_nCurrBM = iRes;
        mAdapter.notifyDataSetChanged();
        SelectBM(iRes);
    }

    /**
     * Only records the row and asks for confirmation. Deletion happens in msgFinished if the user
     * confirms.
     */
    private void DelBookmark(int nIndx)
    {
        DCRFileJ dcrFile = MainApp.GetDCRFile();
        if (dcrFile == null)
            return; 

        m_nBMToDel = nIndx;
        MsgBox.showMsgBoxQuest(this, 
                               TAG_DEL_BM_MSG, 
                               getString(R.string.del_bm_dlg_title), 
                               getString(R.string.del_bm_quest));
    }

    /**
     * The step is the step value times the PCM sample rate, clamped to the file. Example: step 5
     * at 8000 Hz moves 40,000 samples, so a left step from sample 10,000 clamps to 0.
     */
    private void GoToLeftOrRight(boolean bLeft)
    {
        DCRFileJ dcrFile = MainApp.GetDCRFile();
        if (dcrFile == null)
            return; 

        long i64CurrSample = dcrFile.GetCurrentSample();
        long i64MaxSamples = dcrFile.GetTotalSamples(); 
        // Widened to long before multiplying, so a large step times the rate cannot overflow int.
        long i64Step = Sett.m_nCurrStep;
        i64Step *= dcrFile.GetPCMSampleRate();

        i64CurrSample += ((bLeft) ? -i64Step : i64Step);

        if (i64CurrSample < 0)
            i64CurrSample = 0;
        if (i64CurrSample > i64MaxSamples)
            i64CurrSample = i64MaxSamples;

        SetPos(i64CurrSample);
    }

    /**
     * Central position setter used by the step buttons, bookmarks, seek bar and end detection.
     * With a player running it restarts native playback at the sample. Otherwise a remote file
     * with video fetches a frame through a task, and any other file decodes it at once on the UI
     * thread.
     */
    private void SetPos(long i64Pos)
    {
        DCRFileJ dcrFile = MainApp.GetDCRFile();
        if (dcrFile == null)
            return; 

        dcrFile.SetCurrentSample(i64Pos);
        UpdatePos();

        //Update video frame
        DCRNativePlayer dcrPlayer; 
        dcrPlayer = MainApp.GetNativePlayer();
        if (dcrPlayer != null)
            dcrPlayer.StartNativePlaying(i64Pos, Sett.m_fPlaySpeedLast);
        else 
        {
            int video_channel = dcrFile.GetActiveVidChannel();
            // The same video test as UpdateVideoArea; only remote files showing video take the
            // async path.
            if ((dcrFile.m_bRemote) && (dcrFile.m_nVidStreams > 0) && (dcrFile.m_nVidChannel != -1))
            {
                //We need to start asynchronous get frame operation for remote video 
                AsyncGetVideoForPos(video_channel, i64Pos);
            }
            else 
            {
                int nRes = dcrFile.DecVideoForPos(video_channel, i64Pos);
                DCRFileJ.Prot(String.format("DecVideoForPos[ch=%d]=%d", video_channel, nRes));
                mGlSurfaceView.UpdateGLView();
            }
        }
        // Step buttons are re-enabled or disabled, since the new position may be at either end.
        SetEnabling();
    }

    /**
     * Refreshes the titles, seek bar and bookmark selection from the current sample; while
     * dragging only the titles change. Example: with 1,000,000 total samples, sample 250,000 gives
     * bar value 512.
     */
    private void UpdatePos()
    {
        DCRFileJ dcrFile = MainApp.GetDCRFile();

        if (dcrFile == null)
        {
            //Nothing is opened
            mPosBar.setProgress(0);
            mTitleL.setText(R.string.open_tip);		
            mTitleR.setText("");	
            return;
        }

        long i64Pos = dcrFile.GetCurrentSample();

        //Update title
        String[] saTimePos = dcrFile.GetTimePosForSample(i64Pos);

        if (!mbPosTracking)
        {
            long i64MaxPos = dcrFile.GetTotalSamples();

            // Positions within 2048 / 8 = 256 samples of the end pin the bar to full. For a
            // non-negative position this branch also covers a file of 0 samples, so the division
            // below never divides by zero.
            if (i64Pos >= (i64MaxPos - POS_BAR_RESOLUTION / 8))
                mPosBar.setProgress(POS_BAR_RESOLUTION);
            else 	
                mPosBar.setProgress((int)(i64Pos * POS_BAR_RESOLUTION / i64MaxPos)); 

            //Update bookmark if position changed 	
            int nCurBM = dcrFile.m_nCurrBM;	//Remember old value
            // Without a requested row the previous selection is the preference; GoToBookmark
            // supplies its row through m_nBMToSet.
            if (m_nBMToSet == -1)
            {
                //Set bookmark by sample
                dcrFile.m_nCurrBM = dcrFile.GetBMToSelForPos(i64Pos, nCurBM);
            }
            else 
            {
                //Set bookmark we wanted to set
                dcrFile.m_nCurrBM = dcrFile.GetBMToSelForPos(i64Pos, m_nBMToSet);
            }
            m_nBMToSet = -1; 
            // The list is redrawn and possibly scrolled only when a valid selection actually
            // changed.
            if ((dcrFile.m_nCurrBM != -1) && (nCurBM != dcrFile.m_nCurrBM))
            {
                mAdapter.notifyDataSetChanged();
                if (Sett.m_bBMScroll)
                    SelectBM(dcrFile.m_nCurrBM);
            }

            // Only local files remember their position in the recent list.
            if (!dcrFile.m_bRemote)
                Sett.m_RecentFiles.UpdatePosForLastFile(i64Pos);
        }

        // The title shows the speed only when it differs from 1.
        if (MainApp.GetNativePlayer() != null)
        {
            if (Sett.m_fPlaySpeedLast == 1)
                mTitleL.setText(String.format(getString(R.string.title_playing), saTimePos[0]));	
            else 
                mTitleL.setText(String.format(getString(R.string.title_playing_speed), saTimePos[0], Sett.m_fPlaySpeedLast));
        }
        else 
            mTitleL.setText(saTimePos[0]);	

        mTitleR.setText(saTimePos[1]);	
    }

    /**
     * Scrolls only when the row is off screen, placing it near the middle. With rows 10 to 19
     * visible, row 30 becomes visible by selecting 30 - (19 - 10) / 2 = 26.
     */
    private void SelectBM(int iBMInd)
    {
        ListView lw = getListView();
        int first_pos = lw.getFirstVisiblePosition();
        int last_pos = lw.getLastVisiblePosition();

        if ((iBMInd < first_pos) || (iBMInd > last_pos))
            lw.setSelection(iBMInd - (last_pos - first_pos) / 2);
    }

    /**
     * Builds a zip in the log directory in the background. It holds the text files whose names
     * start with DCR_trc_, plus a dump of the system log. On success onTaskComplete offers the
     * archive by email; on cancellation it deletes the archive.
     */
    private void SendDebugInfo()
    {
        mPrepareEmailTask = new AsyncProgressTask(TASK_TAG_PREPAREEMAIL, getString(R.string.preparing_debinfo))
        {
            protected Boolean doInBackground(Void... junk)
            {
                try 
                {
                    StringBuilder log = new StringBuilder();
                    try
                    {
                        // catching buffers.
                        Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "threadtime" });
                        // logcat with -d dumps the current buffer and exits, so the read loop
                        // ends; -v threadtime adds timestamps and thread ids.
                        BufferedReader bufferedReader =
                            new BufferedReader(new InputStreamReader(process.getInputStream()));

                        String line;
                        while ((line = bufferedReader.readLine()) != null)
                        {
                            //Skip Surface::setBuffersDimensions lines
                            if (line.contains("Surface::setBuffersDimensions"))
                                continue;

                            log.append(line).append("\r\n"); 
                        }
                        bufferedReader.close();
                        process.destroy();
                    } 
                    catch (Exception e)
                    {
                        // A failed log capture is only printed, and the archive is still built
                        // from the trace files.
                        e.printStackTrace();
                    }

                    //Get log dir name 
                    String sArchiveName; 
                    {
                        String sDirName;
                        sDirName = Utils.GetLogDir(); 
                        Calendar c = Calendar.getInstance();
                        // The archive is named repYYYYMMDD_HHMMSS.zip from local time. Calendar
                        // months are zero-based, hence the + 1.
                        sArchiveName = sDirName + String.format("/rep%04d%02d%02d_%02d%02d%02d.zip", 
                                                                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, 
                                                                c.get(Calendar.DAY_OF_MONTH),
                                                                c.get(Calendar.HOUR_OF_DAY), 
                                                                c.get(Calendar.MINUTE), c.get(Calendar.SECOND));

                        //Create list of files for packing
                        File dir = new File(sDirName);
                        File list[] = dir.listFiles();

                        List<String> filesForPacking = new ArrayList<String>();
                        // Set before packing so onTaskComplete can delete a partial archive if the
                        // job is cancelled. It is written on the worker thread and read on the UI
                        // thread.
                        m_sSentDebugFile = sArchiveName;

                        if (list != null)
                        {
                            for (File f : list)
                            {
                                // Cancellation while scanning stops before any file is written.
                                if (isCancelled())
                                    return false; 
                                if ((Utils.getFileExtension(f).compareToIgnoreCase("txt") == 0) && 
                                        (f.getName().startsWith("DCR_trc_")))
                                    filesForPacking.add(f.getAbsolutePath());
                            }
                        }

                        //Add logcat file 
                        {
                            String sLogCat = ""; 

                            //Save logcat output to file 
                            if (log.length() > 0)
                            {
                                // The dump is written as logcat.txt in the same directory. The
                                // DCR_trc_ filter above does not match that name, so it is added
                                // separately.
                                sLogCat = sDirName + "/logcat.txt";						
                                File logFile = new File(sLogCat);
                                try (BufferedWriter buf = new BufferedWriter(new FileWriter(logFile))) 
                                {
                                    buf.write(log.toString());
                                }
                            }

                            if (sLogCat.length() > 0)
                                filesForPacking.add(sLogCat);	
                        }

                        String[] sa = filesForPacking.toArray(new String[0]); 
                        // Entries are packed in path order.
                        Arrays.sort(sa, (String::compareTo));

                        //Packing 
                        FileOutputStream fos = new FileOutputStream(sArchiveName);
                        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
                        byte data[] = new byte[2048];
                        boolean bCanceled = false; 
                        for (String filename : sa) 
                        {
                            FileInputStream fi = new FileInputStream(filename);
                            BufferedInputStream origin = new BufferedInputStream(fi, 2048);

                            // Each entry is named by the part after the last '/', so the archive
                            // has no folders.
                            ZipEntry entry = new ZipEntry(filename.substring(filename.lastIndexOf("/") + 1));
                            zos.putNextEntry(entry);
                            int count;
                            while ((count = origin.read(data, 0, 2048)) != -1) 
                            {
                                // Copying stops when the task is no longer running or has been
                                // cancelled. The entry being copied is left partial and no further
                                // files are added.
                                if (!mRunning || isCancelled())
                                {
                                    bCanceled = true;
                                    break;
                                }
                                zos.write(data, 0, count);
                            }
                            origin.close();
                            if (bCanceled)
                                break;
                        }
                        zos.close();
                        fos.close();
                        // Returns false when copying was stopped and true when every file was
                        // packed.
                        return !bCanceled;
                    }
                }
                catch (Throwable e)
                {
                    // Any failure is logged and shown through runOnUiThread, because message boxes
                    // must be created on the UI thread, not in doInBackground.
                    final String sErr = String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), e);
                    DCRFileJ.Prot("!!! " + sErr);
                    final Activity activity = BMActivity.this;
                    runOnUiThread(new Runnable() 
                                  {
                                      @Override 
                                      public void run() 
                                      {
                                          Utils.MsgBoxErr(activity, sErr);
                                      }
                                  });
                    return false; 
                }

            }
        };

        mAsyncTaskManager.setupTask(mPrepareEmailTask);	
    }

    /**
     * While playing, the play button shows the speed a press would switch to: the previous speed
     * when at 1, else 1. When stopped, it shows the speed play will use. The step buttons are
     * disabled at the file's ends.
     */
    private void SetEnabling()
    {
        DCRFileJ dcrFile = MainApp.GetDCRFile();
        DCRNativePlayer dcrPlayer = MainApp.GetNativePlayer();
        long i64CurrSample = (dcrFile != null) ? dcrFile.GetCurrentSample() : 0;
        long i64MaxSamples = (dcrFile != null) ? dcrFile.GetTotalSamples() : 0;

        mPosBar.setEnabled((dcrFile != null));
        mBtnPlay.setEnabled((dcrFile != null));
        if (dcrPlayer != null)
        {
            if (Sett.m_fPlaySpeedLast == 1)
                mBtnPlay.setText(String.format("x%3.1f", Sett.m_fPlaySpeedPrev));
            else 
                mBtnPlay.setText(String.format("x%3.1f", 1.0f));
        }
        else 
            mBtnPlay.setText(String.format("x%3.1f", Sett.m_fPlaySpeedLast));
        mBtnStop.setEnabled((dcrFile != null) && (dcrPlayer != null));
        mBtnL.setEnabled((dcrFile != null) && (i64CurrSample > 0));
        mBtnR.setEnabled((dcrFile != null) && (i64CurrSample < i64MaxSamples));
    }

    /**
     * Requests only the missing permissions. It returns false when a request was made, and the
     * answer arrives in onRequestPermissionsResult.
     */
    private boolean checkMyPermissions()
    {
        List<String> permsForRequest = new ArrayList<String>();
        for (String s: settPermissions)
        {
            if (checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED)
            {
                permsForRequest.add(s);
            }
        }
        if (permsForRequest.isEmpty())
            return true;

        DCRFileJ.Prot("Will request permissions: [" + permsForRequest + "]");
        String sP[] = permsForRequest.toArray(new String[0]); 
        requestPermissions(sP, SETT_PERMISSIONS_REQUEST_CODE);
        return false;
    }

    /**
     * For each denied permission, one dialog is shown. If the system would show a rationale, the
     * dialog offers to ask again; otherwise it offers the app's settings page. In both cases the
     * negative button finishes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) 
    {
        switch (requestCode) {
        case SETT_PERMISSIONS_REQUEST_CODE:
        {
            Map<String,Integer> perms = new HashMap<String, Integer>();
            int deniedCount = 0;
            for (int i = 0; i < grantResults.length; i++)
            {
                DCRFileJ.Prot(String.format("onRequestPermissionsResult (%s) = %d", 
                                            permissions[i], (grantResults[i] == PackageManager.PERMISSION_GRANTED) ? 1 : 0));
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    perms.put(permissions[i], grantResults[i]);
                    deniedCount++;
                }
            }

            // Only when every permission was granted does mbHasPerm become true.
            if(deniedCount == 0)
            {
                mbHasPerm = true;
                return;		
            }
            else 
            {
                for(Map.Entry <String,Integer> entry : perms.entrySet()) 
                {
                    String sPermName = entry.getKey();
                    if (shouldShowRequestPermissionRationale(sPermName)){
                        showPermDlg (
                            getString(R.string.perm_need_quest), 
                            getString(R.string.perm_grant), 
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Asking again leads back into this callback with the new
                                    // results.
                                    checkMyPermissions();
                                }
                            }, 
                            getString(R.string.perm_exit), 
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }, 
                            false);
                    } 
                    else 
                    {
                        showPermDlg (
                            getString(R.string.perm_needgo_sett), 
                            getString(R.string.perm_go_sett), 
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                               Uri.fromParts("package",
                                                                             BMActivity.this.getPackageName(),
                                                                             null));
                                    // The settings page is started and the activity finishes, so
                                    // the user comes back to a fresh instance that checks
                                    // permissions again in onCreate.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            }, 
                            getString(R.string.perm_exit), 
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }, 
                            false);
                    }
                }
            }
        }
        break;
        }
    }

    /**
     * Builds a two-button alert with an empty title. When bCanCancel is false, Back or a tap
     * outside cannot dismiss it, so one of the buttons must be chosen.
     */
    private void showPermDlg(String Msg, String PosBTxt, DialogInterface.OnClickListener PosBCLick, 
                             String NegBTxt, DialogInterface.OnClickListener NegBCLick, 
                             boolean bCanCancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");

        builder.setCancelable(bCanCancel);

        builder.setMessage(Msg);
        builder.setPositiveButton(PosBTxt, PosBCLick);

        builder.setNegativeButton(NegBTxt, NegBCLick);

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    //Called when dialog finished
    public void dlgFinished(DialogFragment dialog, int nExitCode)
    {
        String dialog_tag = dialog.getTag();
        // Only results confirmed with the positive button and carrying a tag are acted on.
        if ((nExitCode != DialogInterface.BUTTON_POSITIVE) || (dialog_tag == null))
            return;

        // After a stream change, the video area, the renderer's channel and the frame at the
        // current sample are refreshed in that order, so the frame is drawn for the newly chosen
        // channel.
        if (dialog_tag.equals(TAG_STREAMS_DLG))
        {
            DCRFileJ dcrFile = MainApp.GetDCRFile();
            if (dcrFile == null)
                return; 
            //Update video area 
            UpdateVideoArea();
            GLRenderer glRenderer = MainApp.GetGLVidRenderer();
            if (glRenderer != null)
                glRenderer.SetGLDrawInfo(dcrFile, dcrFile.GetActiveVidChannel());
            SetPos(dcrFile.GetCurrentSample());
        }

        if (dialog_tag.equals(TAG_BMEDIT_DLG))
        {
            DCRFileJ dcrFile = MainApp.GetDCRFile();
            if (dcrFile == null)
                return; 
            // The list is reloaded and the edited or added row, taken from MainApp.m_nBMToEdit, is
            // selected and scrolled into view.
            dcrFile.ReadBookmarks();
            dcrFile.m_nCurrBM = MainApp.m_nBMToEdit;
            mAdapter.notifyDataSetChanged();
            SelectBM(MainApp.m_nBMToEdit);
        }
    }

    //Called when message box finished
    public void msgFinished(DialogFragment dialog, int nExitCode)
    {
        String sTag = dialog.getTag();
        DCRFileJ.Prot(String.format("dialogFinished (id=%1$s, res=%2$d)", sTag, nExitCode));

        // Only confirmations with a tag act; every result is logged first.
        if (nExitCode == DialogInterface.BUTTON_POSITIVE)
        {
            if (sTag == null) 
                return;

            if (sTag.equals(TAG_DEL_BM_MSG))
            {
                long i64CurrPos;
                DCRFileJ dcrFile = MainApp.GetDCRFile();
                if (dcrFile == null)
                    return; 
                // The stored row is converted to an id before deleting. If DelBM returns false,
                // the list is left unchanged.
                int nId = dcrFile.GetBMid(m_nBMToDel);
                if (!dcrFile.DelBM(nId))
                    return;
                //Remember current sample 
                i64CurrPos = dcrFile.GetCurrentSample();
                dcrFile.ReadBookmarks();
                mAdapter.notifyDataSetChanged();
                // The selection is recomputed only when the deleted row was the selected one,
                // choosing the bookmark for the current sample with no preference (-1).
                if (dcrFile.m_nCurrBM == m_nBMToDel)
                {
                    dcrFile.m_nCurrBM = dcrFile.GetBMToSelForPos(i64CurrPos, -1);
                    SelectBM(dcrFile.m_nCurrBM);
                }
            }
        }
    }

    /**
     * UpdatePos runs after every result, whatever the request code, to refresh the titles and the
     * bar.
     */
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
        case FILE_EXPLORER_ACTIVITY_REQUEST_CODE: 
            if (resultCode == RESULT_OK) 
            {
                // An empty path makes OnFileOpened start at sample 0, and any other path restores
                // the saved position. No file is opened here; OnFileOpened works on whatever file
                // MainApp holds.
                String sFile = data.getStringExtra(FILE_EXPLORER_RES_IDENTIFIER);
                if (sFile != null)
                {
                    DCRFileJ.Prot("FileExplorerActivity onActivityResult: [" + sFile + "]");
                    OnFileOpened(sFile.equals(""));
                }
            }
            else if (resultCode == RESULT_CANCELED)   
                DCRFileJ.Prot("FileExplorerActivity onActivityResult: ERROR"); 
            break;
        case LWA_SEARCH_ACTIVITY_REQUEST_CODE: 
            if (resultCode == RESULT_OK) 
            {
                String sFile = data.getStringExtra(FILE_EXPLORER_RES_IDENTIFIER);
                // A non-empty result is treated as a link and opened through the search path, with
                // isLwa set to true.
                if (!sFile.isEmpty())
                    OpenLink(sFile, true); 
            }
            break; 
        case MANAGE_FILES_ACTIVITY_REQUEST_CODE : 
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) 
            {
                // The file selector opens only if all-files access was granted on the settings
                // page.
                if(Environment.isExternalStorageManager())
                {
                    startActivityForResult(new Intent(getApplicationContext(), FileSelActivity.class), FILE_EXPLORER_ACTIVITY_REQUEST_CODE);
                }
            }
            break;
        case ACTIVITY_SEND_DEBUG_RESULT :
            // The archive is marked for deletion when the VM exits rather than deleted at once,
            // and the name is cleared so no later callback acts on it.
            if (m_sSentDebugFile.length() > 0)
            {
                try
                {
                    File fDebugInfo = new File(m_sSentDebugFile);
                    if (fDebugInfo.exists())
                        fDebugInfo.deleteOnExit();
                    m_sSentDebugFile = "";
                }
                catch (Throwable e)
                {
                    DCRFileJ.Prot("!!! " + String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), e));
                }
            }
            break;
        }
        //Update position
        UpdatePos();
    }
}
