/*
 * Drives the file picker the main screen opens, in its browse, recent and URL tabs, and checks
 * what the main screen shows once the picked recording is handed back. Each test stores the
 * starting folder or tab in Sett before the main screen opens, starts the picker through
 * openPicker, taps a row with tap and, when the picker finishes, passes its result intent to the
 * main screen by hand. Opening a file given as an intent extra, a file that is not a recording and
 * a refused URL are covered as well.
 */
package com.evmenix.DCRPlayer;

import static com.evmenix.DCRPlayer.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class OpenFileTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FileSelActivity openPicker(BMActivity main)
    {
        // All-files access is granted first so the open button starts the picker rather than the
        // system access screen.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        main.findViewById(R.id.fileopen).performClick();
        Intent i = shadowOf(main).getNextStartedActivity();
        // The open button must start FileSelActivity; the picker is then built from that very
        // intent.
        assertEquals(FileSelActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(FileSelActivity.class, i).setup().get();
    }

    private void tap(ListView lv, int nPos)
    {
        // Rows exist as child views only after populateItems, and performItemClick needs the row
        // view.
        shadowOf(lv).populateItems();
        lv.performItemClick(lv.getChildAt(nPos), nPos, nPos);
    }

    @Test
    public void browseOpensTappedFileWithItsBookmarks() throws Exception
    {
        File dir = tmp.newFolder("court");
        // A subfolder whose name sorts last shows that folders are listed before files.
        new File(dir, "zsub").mkdir();
        write(dir, "hearing.dcr", RECORDING);
        write(dir, "a-notes.txt", "x");
        Sett.m_LastUsedDir = dir.getPath();
        Sett.WriteSett();
        BMActivity main = openMain(null);
        FileSelActivity sel = openPicker(main);
        ListView lv = (ListView)sel.findViewById(android.R.id.list);
        // Four rows: the parent folder, zsub, a-notes.txt and hearing.dcr, in that order.
        assertEquals(4, lv.getCount());
        assertEquals(dir.getParentFile(), lv.getItemAtPosition(0));
        assertEquals("zsub", ((File)lv.getItemAtPosition(1)).getName());
        assertEquals("a-notes.txt", ((File)lv.getItemAtPosition(2)).getName());
        // Row 3 is hearing.dcr; tapping a recording finishes the picker and keeps its folder as
        // the last used one.
        tap(lv, 3);
        assertTrue(sel.isFinishing());
        assertEquals(dir.getPath(), Sett.m_LastUsedDir);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
            shadowOf(sel).getResultIntent());
        // The position starts at zero and the three bookmarks come from RECORDING.
        assertEquals("0:00:00", text(main, R.id.left_text));
        assertEquals("09:30:00", text(main, R.id.right_text));
        assertEquals(3, bmList(main).getCount());
        assertTrue(main.findViewById(R.id.play).isEnabled());
    }

    @Test
    public void fileThatIsNotARecordingShowsErrorAndPickerStays() throws Exception
    {
        File dir = tmp.newFolder("court");
        // A file with no audio lines, which the picker should refuse.
        write(dir, "broken.dcr", "notes=no audio here");
        Sett.m_LastUsedDir = dir.getPath();
        Sett.WriteSett();
        FileSelActivity sel = openPicker(openMain(null));
        // Row 0 is the parent folder, so row 1 is broken.dcr.
        tap((ListView)sel.findViewById(android.R.id.list), 1);
        assertFalse(sel.isFinishing());
        assertTrue(alertText(), alertText().contains("not a recording"));
        assertNull(MainApp.GetDCRFile());
    }

    @Test
    public void recentTabReopensNewestFileAtItsPosition() throws Exception
    {
        File older = write(tmp.getRoot(), "older?.dcr", RECORDING);
        File newer = write(tmp.getRoot(), "newer.dcr", RECORDING);
        // Opening older and then newer makes newer the most recent file.
        BMActivity main = openMain(older.getPath());
        main = openMain(newer.getPath());
        // One step right moves newer.dcr to sample 80000 before the picker is opened again.
        main.findViewById(R.id.right).performClick();
        // The picker opens on the tab stored in Sett, here the recent tab.
        Sett.m_sFileSelTab = FileSelActivity.TAB_ID_RECENT;
        Sett.WriteSett();
        FileSelActivity sel = openPicker(main);
        ListView lv = (ListView)sel.findViewById(android.R.id.list);
        // The recent list holds plain paths, newest first.
        assertEquals(newer.getPath(), lv.getItemAtPosition(0));
        assertEquals(older.getPath(), lv.getItemAtPosition(1));
        tap(lv, 0);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
            shadowOf(sel).getResultIntent());
        // The file reopens at its saved position, 80000 samples, shown as 0:00:10.
        assertEquals(80000, MainApp.GetDCRFile().GetCurrentSample());
        assertEquals("0:00:10", text(main, R.id.left_text));
    }

    @Test
    public void openWithExtraOpensTheFile() throws Exception
    {
        File f = write(tmp.getRoot(), "given.dcr", RECORDING);
        BMActivity main = openMain(f.getPath());
        assertEquals(f.getPath(), MainApp.GetDCRFile().GetDCRFileName());
        assertEquals(3, bmList(main).getCount());
        // The extra is cleared to an empty string after the file is opened, so the same intent
        // does not open it again.
        assertEquals("", main.getIntent().getStringExtra("FILETOOPEN"));
    }

    @Test
    public void urlTabDownloadsOpensAndRemembersTheAddress() throws Exception
    {
        byte[] body = String.join("\n", RECORDING).getBytes();
        // Port 0 on loopback lets the system pick a free port, read back later through
        // getAddress().
        HttpServer srv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        srv.createContext("/rec.dcr", ex -> {
            // The body length is sent up front so the client reads exactly the recording.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        srv.start();
        try
        {
            String sURL = "http://127.0.0.1:" + srv.getAddress().getPort() + "/rec.dcr";
            Sett.m_sFileSelTab = FileSelActivity.TAB_ID_URL;
            Sett.WriteSett();
            BMActivity main = openMain(null);
            FileSelActivity sel = openPicker(main);
            sel.findViewById(R.id.open_url).performClick();
            AlertDialog d = dlg(sel, RecentURLsFragment.TAG_OPEN_URL_DLG);
            EditText et = (EditText)d.findViewById(R.id.url_edt);
            // A non-http address is rejected with the invalid URL message and the dialog stays
            // open.
            et.setText("ftp://127.0.0.1/rec.dcr");
            clickOk(d);
            assertEquals(sel.getString(R.string.err_inv_url), alertText());
            assertTrue(d.isShowing());
            et.setText(sURL);
            clickOk(d);
            waitFor(sel::isFinishing);
            // The address that opened is put first in the recent URLs and the loaded file is
            // marked remote.
            assertEquals(sURL, Sett.m_RecentURLs.get(0));
            assertTrue(MainApp.GetDCRFile().m_bRemote);
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                shadowOf(sel).getResultIntent());
            assertEquals(3, bmList(main).getCount());

            // The recent address reopens on a tap; a refused one gives an error box.
            srv.stop(0);
            sel = openPicker(main);
            ListView lv = (ListView)sel.findViewById(android.R.id.list);
            // The picker reopens on the stored URL tab, so row 0 is the address just used.
            assertEquals(sURL, lv.getItemAtPosition(0));
            tap(lv, 0);
            waitFor(() -> alertText() != null && alertText().contains("Cannot connect"));
            assertFalse(sel.isFinishing());
            // A failed load leaves no current URL.
            assertNull(MainApp.GetDCRURL());
        }
        finally
        {
            // Runs when an assert fails too, so the server is stopped whatever the outcome.
            srv.stop(0);
        }
    }
}
