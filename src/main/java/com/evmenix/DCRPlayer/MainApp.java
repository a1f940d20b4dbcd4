/*
 * Starts the process: loads native libraries at construction, then in onCreate writes a header
 * describing the app, device, display and locale to the DCRFileJ log, initialises OpenSL, reads
 * Sett and creates the search objects. It then pumps the main looper itself inside a catch loop.
 * An exception thrown on the UI thread, or forwarded there from a background thread by
 * UncaughtHandler, is logged and shown in CrashDisplayActivity instead of ending the process.
 * Static fields hold process-wide state: the open DCR file, a URL file, the native player and the
 * GL renderer and view. Their setters release old objects and keep the renderer pointed at the
 * current file.
 */
package com.evmenix.DCRPlayer;

import android.app.Application;
import android.app.ApplicationErrorReport;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MainApp extends Application
{
    public static boolean m_bWasLWASearch = false;
    public static boolean m_bIsBMEdit = false;
    public static int m_nBMToEdit;
    public static String m_sLWAFile = "";
    public static String m_sLWAFileTry = "";
    public static LWASrvParams m_LWAParams;
    public static LWASearchParams m_LWASearchParams;
    public static LWASearchParams.LWASearchRes m_SearchRes;

    public static LWASearchJ m_LWASearch;

    /**
     * Set in onCreate from getApplicationContext; getAppContext returns null before that.
     */
    private static Context context;
    private static DCRFileJ m_DCRFile;
    private static DCRFileJ m_DCRURL;
    private static DCRNativePlayer m_NativePlayer;
    private static GLRenderer m_GLVidRender;
    private static GLView m_GLVidView;

    public static Sett m_Sett;

    /**
     * LibLoader.LoadLibs runs when the Application object is constructed, before onCreate and so
     * before InitOpenSL below.
     */
    public MainApp()
    {
        LibLoader.LoadLibs();
    }

    public void onCreate()
    {
        super.onCreate();
        MainApp.context = getApplicationContext();

        String sVerName = "";
        try
        {
            PackageManager packageManager = context.getPackageManager();
            // Returning here skips the settings, the search objects and startCatcher as well as
            // the log header.
            if (packageManager == null)
                return;
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            sVerName = packageInfo.versionName;

            // The log directory has to exist before InitFileProt, and every ProtTitle line below
            // writes through that initialised log.
            String sLogDir = Utils.GetLogDir();
            File logDir = new File(sLogDir);
            if (!logDir.exists())
                logDir.mkdirs();
            DCRFileJ.InitFileProt(sLogDir);

            DCRFileJ.ProtTitle("Liberty Player v" + sVerName);

            String sBuildDate = Utils.GetAppBuildDate(this);
            String sInstDate = Utils.GetAppInstallDate(this);
            DCRFileJ.ProtTitle(String.format("Build %1$s; Installed %2$s", sBuildDate, sInstDate));

            Calendar calendar = Calendar.getInstance();
            Date d = calendar.getTime();
            TimeZone tz = calendar.getTimeZone();
            // getRawOffset is in milliseconds and ignores daylight saving; integer division by
            // 3600000 keeps whole hours, so UTC+5:30 (19800000 ms) prints as 5.
            DCRFileJ.ProtTitle(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(d) + String.format(" (UTC: %1$d)", tz.getRawOffset() / 3600000));

            DCRFileJ.ProtTitle(String.format("Android %1$s (API %2$d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT));

            DCRFileJ.ProtTitle(String.format("Dev = %1$s, %2$s (%3$s)", Build.BRAND, Build.MANUFACTURER, Build.MODEL));
            DCRFileJ.ProtTitle(String.format("ABI = [%1$s]", Build.CPU_ABI));

            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DCRFileJ.ProtTitle(String.format("Display = %1$s", display.toString()));
            DCRFileJ.ProtTitle(String.format("Orientation = %1$d", Utils.GetOrientation()));
            DCRFileJ.ProtTitle(String.format("Locale = [%1$s];[%2$s]", Locale.getDefault().getCountry(), Locale.getDefault().getDisplayName()));

            DisplayMetrics metrics = new DisplayMetrics();
            // Width and height in pixels divided by the matching dpi give inches; for 1080x1920 at
            // 480 dpi that is 2.25 and 4, a diagonal of about 4.59.
            display.getMetrics(metrics);
            // screen diagonal in inches
            double screenFact = Math.sqrt(Math.pow(metrics.widthPixels/metrics.xdpi,2) + Math.pow(metrics.heightPixels/metrics.ydpi, 2));
            String sDens;
            switch (metrics.densityDpi)
            {
                case DisplayMetrics.DENSITY_LOW:
                    sDens = "LDPI"; // 120
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    sDens = "MDPI"; // 160
                    break;
                case DisplayMetrics.DENSITY_TV:
                    sDens = "TV"; // 213
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    sDens = "HDPI"; // 240
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    sDens = "XHDPI"; // 320
                    break;
                default:
                    sDens = String.valueOf(metrics.densityDpi);
            }
            DCRFileJ.ProtTitle("Screen ~= " + screenFact + "\"" + "density=" + sDens);

            DCRNativePlayer.InitOpenSL();
        }
        catch (PackageManager.NameNotFoundException e)
        {

        }

        // Runs even after a swallowed NameNotFoundException; only the early return on a null
        // PackageManager skips it.
        m_Sett = new Sett();
        m_Sett.ReadSett();

        m_LWASearch = new LWASearchJ();

        m_LWASearchParams = new LWASearchParams();
        m_SearchRes = new LWASearchParams.LWASearchRes();

        // Must stay last: startCatcher does not return, since it keeps running the main looper
        // from inside onCreate.
        startCatcher();
    }

    @Override
    public void onTerminate()
    {
        super.onTerminate();
    }

    public static Context getAppContext()
    {
        return MainApp.context;
    }

    public static DCRFileJ GetDCRFile()
    {
        return m_DCRFile;
    }

    /**
     * When the file is being cleared, the renderer is detached first through
     * SetGLVidRenderer(null) and the old file is closed after. A new file is then handed to the
     * current renderer with its active video channel. When clearing, the renderer is already null
     * at that point and is not told.
     */
    public static void SetDCRFile(DCRFileJ aDCRFile)
    {
        if (m_DCRFile != null)
        {
            if (aDCRFile == null)
                SetGLVidRenderer(null);
            m_DCRFile.CloseDCRFile();
        }
        m_DCRFile = aDCRFile;
        GLRenderer render = GetGLVidRenderer();
        if (m_DCRFile != null && render != null)
            render.SetGLDrawInfo(m_DCRFile, m_DCRFile.GetActiveVidChannel());
    }

    public static DCRFileJ GetDCRURL()
    {
        return m_DCRURL;
    }

    /**
     * Unlike SetDCRFile this does not close the previous URL file; CloseDCRURL closes and clears
     * it.
     */
    public static void SetDCRURL(DCRFileJ aDCRURL) {
        MainApp.m_DCRURL = aDCRURL;
    }

    public static void CloseDCRURL()
    {
        if (m_DCRURL != null) {
            m_DCRURL.CloseDCRFile();
            m_DCRURL = null;
        }
    }

    public static DCRNativePlayer GetNativePlayer()
    {
        return m_NativePlayer;
    }

    /**
     * A renderer attached before any file is open gets a null file and channel 0.
     */
    public static void SetGLVidRenderer(GLRenderer aVidViewPort)
    {
        m_GLVidRender = aVidViewPort;
        if (m_GLVidRender != null)
            m_GLVidRender.SetGLDrawInfo(m_DCRFile, m_DCRFile == null ? 0 : m_DCRFile.GetActiveVidChannel());
    }

    public static GLRenderer GetGLVidRenderer()
    {
        return m_GLVidRender;
    }

    public static void SetGLVidView(GLView aVidView)
    {
        m_GLVidView = aVidView;
    }

    public static GLView GetGLVidView()
    {
        return m_GLVidView;
    }

    /**
     * The previous player is deinitialised before being replaced, also when null is passed.
     */
    public static void SetNativePlayer(DCRNativePlayer aNativePlayer)
    {
        if (m_NativePlayer != null)
            m_NativePlayer.DeinitDCRPlayer();

        m_NativePlayer = aNativePlayer;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the Application
     * context, not from an activity; the Throwable travels as a Serializable extra under key "e".
     */
    void showCrashDisplayActivity(Throwable e) {
        Intent intent = new Intent(this, CrashDisplayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("e", e);
        startActivity(intent);
    }

    void ProtExceptionInfo(Throwable e) {
        // CrashInfo turns the throwable into its class name and a full stack-trace string, both
        // written to the log.
        ApplicationErrorReport.CrashInfo crashInfo = new ApplicationErrorReport.CrashInfo(e);
        String sST = crashInfo.stackTrace;
        String exceptionClassName = crashInfo.exceptionClassName;
        DCRFileJ.Prot(exceptionClassName);
        DCRFileJ.Prot(sST);
    }

    private void startCatcher()
    {
        // The previous default handler is kept so it can be restored if the looper returns;
        // meanwhile every thread without its own handler forwards crashes to the main looper.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtHandler(new Handler(Looper.getMainLooper())));

        // Running Looper.loop here makes this the main thread's message loop, so a throw from any
        // message unwinds to these catches and the loop is re-entered. If loop returns, the
        // RuntimeException below is itself caught by the Throwable branch, logged and shown, and
        // the loop runs again.
        while (true) {
            try {
                Looper.loop();
                Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
                throw new RuntimeException("Main thread loop unexpectedly exited");
            } catch (BackgroundException e) {
                DCRFileJ.Prot("Caught the exception in the background thread " + e.threadName +
                         ", TID: " + e.tid);
                ProtExceptionInfo(e);
                // The crash screen gets the original background exception, not the wrapper.
                showCrashDisplayActivity(e.getCause());
            } catch (Throwable e) {
                DCRFileJ.Prot("Caught the exception in the UI thread");
                ProtExceptionInfo(e);
                showCrashDisplayActivity(e);
            }
        }
    }

    /**
     * Carries a background thread's exception to the UI thread with the id and name of the thread
     * that threw it.
     */
    static class BackgroundException extends RuntimeException
    {
        final int tid;
        final String threadName;

        BackgroundException(Throwable e, int tid, String threadName)
        {
            super(e);
            this.tid = tid;
            this.threadName = threadName;
        }
    }

    static class UncaughtHandler implements Thread.UncaughtExceptionHandler
    {
        private final Handler mHandler;

        UncaughtHandler(Handler h) {
            mHandler = h;
        }

        /**
         * Runs on the failing thread, so myTid is that thread's kernel id. Instead of letting that
         * thread end the process, the exception is rethrown inside a Runnable on the main looper,
         * where startCatcher catches it as a BackgroundException.
         */
        public void uncaughtException(final Thread t, final Throwable e)
        {
            DCRFileJ.Prot("Caught the exception in the background " + t + " propagating it to the UI thread, e: " + e);
            final int tid = android.os.Process.myTid();
            final String threadName = t.getName();
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    throw new BackgroundException(e, tid, threadName);
                }
            });
        }
    }
}
