/*
 * Covers what the main screen does around playback: the empty start screen and its trace file, the
 * help and about screens, the crash screen for an exception on the catcher looper, the storage
 * permission prompts, the all-files access step before the picker, storing the LWA server in
 * settings, and zipping the logs for mail. Most tests open the main screen with openMain(null),
 * set permission and access states on Robolectric's shadows, act, and then read the intent
 * recorded as started next.
 */
package com.evmenix.DCRPlayer;

import static com.evmenix.DCRPlayer.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startWritesTraceAndShowsEmptyMainScreen() throws Exception
    {
        BMActivity a = openMain(null);
        // With no file, the left title shows the open tip and the list shows the no-file text;
        // only the open button is enabled.
        assertEquals(a.getString(R.string.open_tip), text(a, R.id.left_text));
        assertEquals(a.getString(R.string.bmlist_nofile), text(a, R.id.empty));
        assertFalse(a.findViewById(R.id.play).isEnabled());
        assertFalse(a.findViewById(R.id.stop).isEnabled());
        assertTrue(a.findViewById(R.id.fileopen).isEnabled());
        assertTrue(trace(), trace().contains("=== Liberty Player v1.0 ==="));
        // One trace file is expected, named DCR_trc_ followed by eight digits.
        assertEquals(1, new File(Utils.GetLogDir()).listFiles((d, n) -> n.matches("DCR_trc_\\d{8}\\.txt")).length);
    }

    @Test
    public void helpShowsTheHelpText()
    {
        BMActivity a = openMain(null);
        shadowOf(a).clickMenuItem(R.id.menu_main_help);
        Activity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // The help text is the first child of a ScrollView at the root of the content view.
        ScrollView sv = (ScrollView)((ViewGroup)help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(help.getString(R.string.help_text), ((TextView)sv.getChildAt(0)).getText().toString());
    }

    @Test
    public void aboutShowsNameVersionRightsAndLinks()
    {
        BMActivity a = openMain(null);
        shadowOf(a).clickMenuItem(R.id.menu_main_about);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About DCR Player", shadowOf(d).getTitle().toString());
        TextView msg = (TextView)shadowOf(d).getView();
        // The message starts with the version and rights lines and holds exactly one link span.
        assertTrue(msg.getText().toString().startsWith("Version 1.0\n\nAll rights reserved."));
        assertEquals(1, ((Spanned)msg.getText()).getSpans(0, msg.length(), URLSpan.class).length);
    }

    @Test
    public void exceptionInTheLoopIsTracedAndShown() throws Exception
    {
        // The exception is thrown from a lambda on the catcher looper, which is why the method
        // line starts with lambda$ and the file is StartTest.java.
        new Handler(TestMainApp.s_CatcherLooper).post(() -> {
            throw new IllegalStateException("disk gone");
        });
        // The crash screen is started from the application, so the wait polls the application's
        // started activities.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CrashDisplayActivity crash = Robolectric.buildActivity(CrashDisplayActivity.class, i).setup().get();
        String s = text(crash, R.id.text);
        assertTrue(s, s.contains("Exception: java.lang.IllegalStateException") && s.contains("Method: lambda$")
            && s.contains("File: StartTest.java") && s.contains("Message: disk gone"));
        assertTrue(trace().contains("Caught the exception in the UI thread"));
        // A null view is enough for the close handler, which must finish the crash screen.
        crash.onCloseClick(null);
        assertTrue(crash.isFinishing());
    }

    @Test
    public void deniedPermissionIsAskedAgainOrSentToSettings()
    {
        BMActivity a = openMain(null);
        // Start asks for three permissions at once.
        String[] asAsked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asAsked.length);
        String sPerm = Manifest.permission.READ_EXTERNAL_STORAGE;
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(sPerm, true);
        // The result for request code 101 is handed in by hand.
        a.onRequestPermissionsResult(101, new String[] {sPerm}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // When a rationale should be shown, a question box explains the need and OK asks for the
        // same three permissions again.
        assertEquals(a.getString(R.string.perm_need_quest), shadowOf(d).getMessage().toString());
        clickOk(d);
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);

        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(sPerm, false);
        // Without a rationale, OK opens this package's app details settings and finishes the main
        // screen.
        a.onRequestPermissionsResult(101, new String[] {sPerm}, new int[] {PackageManager.PERMISSION_DENIED});
        clickOk(ShadowAlertDialog.getLatestAlertDialog());
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals(Uri.parse("package:com.evmenix.DCRPlayer"), i.getData());
        assertTrue(a.isFinishing());
    }

    @Test
    public void openWithoutAllFilesAccessGoesToTheAccessScreenFirst()
    {
        BMActivity a = openMain(null);
        // MODE_DEFAULT for the all-files op means access is not granted yet.
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
            a.getApplicationInfo().uid, a.getPackageName(), AppOpsManager.MODE_DEFAULT);
        a.findViewById(R.id.fileopen).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, i.getAction());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // Once the permission is granted and the access screen returns, the picker is started.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
        assertEquals(FileSelActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsStoreTheLWAServerAndShowTheSearchItem()
    {
        ActivityController<BMActivity> ctl = Robolectric.buildActivity(BMActivity.class).setup();
        BMActivity a = ctl.get();
        // Clears intents recorded during setup so getNextStartedActivity gives the settings
        // screen.
        shadowOf(a).clearNextStartedActivities();
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        // With no LWA server stored, the search item is hidden.
        assertFalse(menu.findItem(R.id.menu_main_lwasearch).isVisible());

        shadowOf(a).clickMenuItem(R.id.menu_main_sett);
        // The main screen is paused while the settings screen is in front.
        ctl.pause();
        Activity prefs = Robolectric.buildActivity(MainPrefsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ListView lv = (ListView)prefs.findViewById(android.R.id.list);
        shadowOf(lv).populateItems();
        // The click on row 0 is what leaves m_bBMScroll false below; the click on row 3 opens the
        // LWA server dialog.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        lv.performItemClick(lv.getChildAt(3), 3, 3);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView)d.findViewById(R.id.lwa_url_edt)).setText("http://127.0.0.1:8123");
        ((TextView)d.findViewById(R.id.lwa_usr_edt)).setText("clerk");
        ((TextView)d.findViewById(R.id.lwa_psw_edt)).setText("secret");
        clickOk(d);

        // The values are checked in Sett after the main screen resumes.
        ctl.resume();
        assertEquals("http://127.0.0.1:8123", Sett.m_sLWAURL);
        assertEquals("clerk", Sett.m_sLWAUser);
        assertEquals("secret", Sett.m_sLWAPsw);
        assertFalse(Sett.m_bBMScroll);
        // The menu has to be prepared again to show the search item for the new server.
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_main_lwasearch).isVisible());
    }

    @Test
    public void debugInfoIsZippedAndOfferedToMailApps() throws Exception
    {
        BMActivity a = openMain(null);
        shadowOf(a).clickMenuItem(R.id.menu_main_debinfo);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The chooser wraps the send intent, which carries the zip as a content URI from the app's
        // file provider.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.evmenix.DCRPlayer.provider", uri.getAuthority());
        // The name is rep, eight digits, an underscore and six digits.
        assertTrue(uri.getPath(), uri.getPath().matches("/logs/rep\\d{8}_\\d{6}\\.zip"));
        File zip = new File(Utils.GetLogDir(), uri.getLastPathSegment());
        try (ZipFile zf = new ZipFile(zip))
        {
            // The zip must hold at least one trace file.
            assertTrue(zf.stream().anyMatch(e -> e.getName().startsWith("DCR_trc_")));
        }
    }
}
