/*
 * Runs the LWA search screen end to end against a real LWAServer that each test starts on a
 * temporary folder and stops afterwards. startServer writes the user, case field and record tables
 * and the files the server hands out, then opens the main screen with no file. search stores the
 * server settings and opens LWASearchActivity from the main menu, connect waits for its search
 * dialog, and find fills the all-text box and waits for the "Found" title. The tests check the
 * dialog layout, the result list, playing a tapped file through the main screen, and the error
 * boxes for bad logins, empty searches and files that cannot be played.
 */
package com.evmenix.DCRPlayer;

import static com.evmenix.DCRPlayer.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import lwa.LWAServer;

@RunWith(RobolectricTestRunner.class)
public class LWATest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LWAServer m_Server;
    private BMActivity m_Main;

    @Before
    public void startServer() throws Exception
    {
        File dir = tmp.getRoot();
        // One login; the tests pass "secret" to get in, and any other password draws the wrong
        // user name box.
        write(dir, "users.txt", "clerk=secret");
        // Three case fields, so the tests expect column headers 1 and 3 filled and header 4
        // hidden.
        write(dir, "fields.txt", "1;Case number", "3;Hearing date", "1;Judge");
        // Every record but hearing2 names Smith, so an all-text search for "smith" finds four;
        // only hearing1 and minutes carry the recording date 2026.12.01.
        write(dir, "records.txt", "hearing1.dcr|2026.12.01|1|A-12|2026.11.30|Smith",
            "hearing2.dcr|2026.12.05|1|B-7|2026.12.04|Jones", "minutes.txt|2026.12.01|1|A-12|2026.11.30|Smith",
            "sealed.dcr|2026.12.02|0|A-12|2026.12.01|Smith", "lost.dcr|2026.12.03|1|C-1|2026.12.02|Smith");
        // Only hearing1 gets a video line, which the first test expects to show the video view and
        // a video decode trace.
        write(dir, "hearing1.dcr", String.join("\n", RECORDING), "video=320x240,1280x720");
        write(dir, "hearing2.dcr", RECORDING);
        write(dir, "sealed.dcr", RECORDING);
        // lost.dcr is listed in records.txt but no file is written for it, which the last test
        // relies on for the no-play-link box.
        write(dir, "minutes.txt", "Minutes of the hearing");
        m_Server = LWAServer.start(0, dir.toPath());
        m_Main = openMain(null);
    }

    @After
    public void stopServer()
    {
        m_Server.stop();
    }

    private LWASearchActivity search(String sURL, String sPsw)
    {
        // The server address, user and password go into Sett and are written out before the menu
        // is used, so the search starts with them.
        Sett.m_sLWAURL = sURL;
        Sett.m_sLWAUser = "clerk";
        Sett.m_sLWAPsw = sPsw;
        Sett.WriteSett();
        shadowOf(m_Main).clickMenuItem(R.id.menu_main_lwasearch);
        // Robolectric only records the started intent, so the search activity is built from it by
        // hand.
        Intent i = shadowOf(m_Main).getNextStartedActivity();
        LWASearchActivity a = Robolectric.buildActivity(LWASearchActivity.class, i).setup().get();
        a.findViewById(R.id.search).performClick();
        return a;
    }

    private AlertDialog connect()
    {
        LWASearchActivity a = search("http://127.0.0.1:" + m_Server.port(), "secret");
        // The dialog appears only after the server has answered, so the test polls for it.
        waitFor(() -> dlg(a, LWASearchActivity.TAG_SEARCH_DLG) != null);
        return dlg(a, LWASearchActivity.TAG_SEARCH_DLG);
    }

    private LWASearchActivity find(String sText)
    {
        AlertDialog d = connect();
        LWASearchActivity a = (LWASearchActivity)d.getOwnerActivity();
        ((EditText)d.findViewById(R.id.alltxt)).setText(sText);
        clickOk(d);
        waitFor(() -> text(a, R.id.title_fill).startsWith("Found"));
        return a;
    }

    private static String warning(Activity a)
    {
        // String.valueOf turns a missing title into the text "null", so a mismatch fails the
        // assert instead of throwing.
        return String.valueOf(shadowOf(dlg(a, "alert")).getTitle());
    }

    private void tap(LWASearchActivity a, String sName)
    {
        ListView lv = (ListView)a.findViewById(R.id.listview);
        // Rows exist as child views only after populateItems; without it getChildAt would give no
        // view to click.
        shadowOf(lv).populateItems();
        // Every row whose file name matches is clicked, so a name listed twice would be tapped
        // twice.
        for (int i = 0; i < lv.getCount(); i++)
            if (((LWASearchParams.LWAFile)lv.getItemAtPosition(i)).sName.equals(sName))
                lv.performItemClick(lv.getChildAt(i), i, i);
    }

    @Test
    public void searchTapAndPlayFromTheServer() throws Exception
    {
        AlertDialog d = connect();
        LWASearchActivity a = (LWASearchActivity)d.getOwnerActivity();
        assertEquals("Case number", text(a, R.id.colhead1));
        assertEquals("Judge", text(a, R.id.colhead3));
        assertEquals(View.GONE, a.findViewById(R.id.colhead4).getVisibility());
        // Five table rows are expected in the dialog for these three fields.
        assertEquals(5, ((TableLayout)d.findViewById(R.id.tbl_fields)).getChildCount());
        // DatePicker months count from 0, so the month 11 and day 1 passed next mean 1 December,
        // shown as 2026.12.01.
        d.findViewById(R.id.recdate_1).performClick();
        ((LWASearchDlg)a.getFragmentManager().findFragmentByTag(LWASearchActivity.TAG_SEARCH_DLG)).onDateSet(null, 2026, 11, 1);
        assertEquals("2026.12.01", ((EditText)d.findViewById(R.id.recdate_1)).getText().toString());
        ((EditText)d.findViewById(R.id.field3_1)).setText("smith");
        // The judge filter was typed in lower case and still has to match "Smith".
        clickOk(d);
        waitFor(() -> text(a, R.id.title_fill).startsWith("Found"));
        // Two records have recording date 2026.12.01 and judge Smith: hearing1.dcr and
        // minutes.txt.
        assertEquals("Found 2", text(a, R.id.title_fill));
        ListView lv = (ListView)a.findViewById(R.id.listview);
        shadowOf(lv).populateItems();
        assertEquals("hearing1.dcr", ((TextView)lv.getChildAt(0).findViewById(R.id.lwa_name)).getText().toString());
        // Column 2 shows the record's second date, 2026.11.30 for hearing1.
        assertEquals("2026.11.30", ((TextView)lv.getChildAt(0).findViewById(R.id.lwa_col2)).getText().toString());

        tap(a, "hearing1.dcr");
        // Tapping a playable file finishes the search screen; its result is passed to the main
        // screen's pending request by hand.
        waitFor(a::isFinishing);
        shadowOf(m_Main).receiveResult(shadowOf(m_Main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
            shadowOf(a).getResultIntent());
        waitFor(() -> MainApp.GetDCRFile() != null);
        // Three bookmarks come from RECORDING; the extra video line makes the video view visible.
        assertEquals(3, bmList(m_Main).getCount());
        assertEquals(View.VISIBLE, m_Main.findViewById(R.id.gl_vid_view).getVisibility());
        // The loading dialog must close before the decoder trace line is looked for.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(trace().contains("DecVideoForPos[ch=0]=1"));
        shadowOf(m_Main).clickMenuItem(R.id.menu_main_prop);
        // The properties dialog shows the file name and the play link built from the server
        // address and the /files/ path.
        assertEquals("hearing1.dcr\nhttp://127.0.0.1:" + m_Server.port() + "/files/hearing1.dcr",
            ((TextView)dlg(m_Main, BMActivity.TAG_FILE_PROP_DLG).findViewById(R.id.prop_filename)).getText().toString());
    }

    @Test
    public void wrongPasswordOrNoServerShowsErrorAndClosesSession() throws Exception
    {
        // A wrong password is turned down by the server and must leave no active LWA session.
        search("http://127.0.0.1:" + m_Server.port(), "guess");
        waitFor(() -> "Wrong user name or password".equals(alertText()));
        assertFalse(MainApp.m_LWASearch.HasActiveLWASearch());
        int nPort = m_Server.port();
        // Stopping the server frees the port, so the second search is refused and reports it
        // cannot connect.
        m_Server.stop();
        search("http://127.0.0.1:" + nPort, "secret");
        waitFor(() -> alertText().startsWith("Cannot connect to 127.0.0.1"));
        assertFalse(MainApp.m_LWASearch.HasActiveLWASearch());
    }

    @Test
    public void emptySearchWarnsAndStays()
    {
        AlertDialog d = connect();
        // OK with nothing filled in keeps the dialog open and shows the empty-search warning.
        clickOk(d);
        assertTrue(d.isShowing());
        assertEquals(d.getContext().getString(R.string.err_lwa_empty_search), warning(d.getOwnerActivity()));
    }

    @Test
    public void tappedFileThatCannotBePlayedWarns()
    {
        LWASearchActivity a = find("smith");
        // All-text "smith" matches the four Smith records; hearing2 names Jones.
        assertEquals("Found 4", text(a, R.id.title_fill));
        // minutes.txt is not a recording, sealed.dcr gives the no-rights box and lost.dcr has no
        // file; each gives its own box and the search screen stays open.
        tap(a, "minutes.txt");
        waitFor(() -> dlg(a, "alert") != null);
        assertEquals("minutes.txt is not a recording", warning(a));
        // Each box is dismissed so the next wait sees only the new one.
        dlg(a, "alert").dismiss();
        tap(a, "sealed.dcr");
        waitFor(() -> dlg(a, "alert") != null);
        assertEquals("You have no rights to play sealed.dcr", warning(a));
        dlg(a, "alert").dismiss();
        tap(a, "lost.dcr");
        waitFor(() -> dlg(a, "alert") != null);
        assertEquals("The server could not give a play link for lost.dcr", warning(a));
        assertFalse(a.isFinishing());
    }
}
