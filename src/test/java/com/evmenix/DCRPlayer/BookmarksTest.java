/*
 * Robolectric tests of the bookmark list. Each test writes a recording file into a temporary
 * folder, opens it in BMActivity and works the list rows, their context menu and the edit and
 * delete dialogs. It then checks the rows, the open file object and the file's saved text. The
 * last test checks that a read-only file disables the menu items and that the file object itself
 * refuses changes.
 */
package com.evmenix.DCRPlayer;

import static com.evmenix.DCRPlayer.TestUtil.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * nRow is a child index of the list, so it names a bookmark only while the list shows from its
     * first row.
     */
    private static String rowText(ListView lv, int nRow, int nId)
    {
        return ((TextView)lv.getChildAt(nRow).findViewById(nId)).getText().toString();
    }

    @Test
    public void rowsShowBookmarksAndTapGoesToOne() throws Exception
    {
        BMActivity a = openMain(write(tmp.getRoot(), "rec.dcr", RECORDING).getPath());
        ListView lv = bmList(a);
        assertEquals("0:00:00", rowText(lv, 0, R.id.offs));
        assertEquals("Judge: Opening", rowText(lv, 0, R.id.note));
        Spanned note = (Spanned)((TextView)lv.getChildAt(0).findViewById(R.id.note)).getText();
        // The note's first character carries a green span.
        assertEquals(Color.GREEN, note.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals("09:30:05", rowText(lv, 1, R.id.time));
        assertEquals(Color.DKGRAY, ((ColorDrawable)lv.getChildAt(0).getBackground()).getColor());
        assertEquals(Color.RED, ((ColorDrawable)lv.getChildAt(1).getBackground()).getColor());
        // Tapping the third row seeks to its bookmark; 160000 samples shown as 0:00:20 means 8000
        // samples a second.
        lv.performItemClick(lv.getChildAt(2), 2, 2);
        assertEquals(160000, MainApp.GetDCRFile().GetCurrentSample());
        assertEquals(2, MainApp.GetDCRFile().m_nCurrBM);
        assertEquals("0:00:20", text(a, R.id.left_text));
    }

    @Test
    public void contextMenuAddsEditsMovesAndDeletesAndSavesToTheFile() throws Exception
    {
        File f = write(tmp.getRoot(), "rec.dcr", RECORDING);
        BMActivity a = openMain(f.getPath());
        a.findViewById(R.id.right).performClick();
        ListView lv = bmList(a);
        pick(contextMenu(lv.getChildAt(1)), a.getString(R.string.bm_ctx_menu_add_item));
        AlertDialog edit = dlg(a, BMActivity.TAG_BMEDIT_DLG);
        ((EditText)edit.findViewById(R.id.bm_speaker_edt)).setText("Witness");
        ((EditText)edit.findViewById(R.id.bm_notes_edt)).setText("Says\nno");
        clickOk(edit);
        // The line break in the note is saved escaped as backslash n, and the row shows it as CR
        // LF.
        assertTrue(read(f), read(f).contains("bm=80000;9;-1;Witness;Says\\nno"));
        assertEquals("Witness: Says\r\nno", rowText(bmList(a), 2, R.id.note));

        a.findViewById(R.id.right).performClick();
        pick(contextMenu(bmList(a).getChildAt(0)), a.getString(R.string.bm_ctx_menu_repos_item));
        // Repositioning moves the first bookmark, Judge's, to sample 160000, and the count stays
        // at 4.
        assertTrue(read(f), read(f).contains("bm=160000;1;-1;Judge;Opening"));
        assertEquals(4, MainApp.GetDCRFile().GetBookmarks().size());

        // After the move the Witness sworn bookmark is first, so deleting row 0 removes it once
        // the confirmation is accepted.
        pick(contextMenu(bmList(a).getChildAt(0)), a.getString(R.string.bm_ctx_menu_del_item));
        clickOk(dlg(a, BMActivity.TAG_DEL_BM_MSG));
        assertEquals(3, MainApp.GetDCRFile().GetBookmarks().size());
        assertFalse(read(f), read(f).contains("Witness sworn"));
    }

    @Test
    public void readOnlyFileRefusesChanges() throws Exception
    {
        String[] asLines = RECORDING.clone();
        // The first line becomes readonly=1 followed by rate=8000.
        asLines[0] = "readonly=1\nrate=8000";
        BMActivity a = openMain(write(tmp.getRoot(), "ro.dcr", asLines).getPath());
        View row = bmList(a).getChildAt(1);
        AlertDialog menu = contextMenu(row);
        assertFalse(menuItem(menu, a.getString(R.string.bm_ctx_menu_add_item)).isEnabled());
        assertFalse(menuItem(menu, a.getString(R.string.bm_ctx_menu_del_item)).isEnabled());
        assertFalse(menuItem(menu, a.getString(R.string.bm_ctx_menu_repos_item)).isEnabled());
        // Edit stays available but opens with the notes field disabled.
        pick(menu, a.getString(R.string.bm_ctx_menu_edit_item));
        AlertDialog edit = dlg(a, BMActivity.TAG_BMEDIT_DLG);
        assertFalse(edit.findViewById(R.id.bm_notes_edt).isEnabled());
        assertEquals("Witness sworn", ((EditText)edit.findViewById(R.id.bm_notes_edt)).getText().toString());
        // Beyond the UI the file object refuses too: AddBM gives -1 with a read-only error, and
        // DelBM gives false.
        assertEquals(-1, MainApp.GetDCRFile().AddBM(0));
        assertTrue(MainApp.GetDCRFile().GetDCRFileErr().contains("read-only"));
        assertFalse(MainApp.GetDCRFile().DelBM(MainApp.GetDCRFile().GetBMid(0)));
    }
}
