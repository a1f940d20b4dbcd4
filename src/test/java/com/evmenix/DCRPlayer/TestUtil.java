/*
 * Helpers for the Robolectric tests that write and read files, start the main activity, run the
 * main looper until a condition holds, and read or click dialogs and context menus. The UI helpers
 * idle the main looper after they act, so work the click or show posted, such as a dialog or
 * fragment commit, has run before the test looks.
 */
package com.evmenix.DCRPlayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Helpers shared by the tests: recordings in the engine stand-in's text format, the main screen,
 * waiting for background work, and what dialogs show.
 */
final class TestUtil
{
    /**
     * Three bookmarks at 0, 5 and 20 s of a 60 s recording at 8000 Hz.
     */
    static final String[] RECORDING = {"rate=8000", "samples=480000", "date=2026.12.01 09:30:00",
        "bm=0;1;-1;Judge;Opening", "bm=40000;9;255;;Witness sworn", "bm=160000;10;-1;Clerk;Exhibit A"};

    static File write(File dir, String sName, String... asLines) throws IOException
    {
        File f = new File(dir, sName);
        // The lines are joined with newlines and a final newline is added, so the file always ends
        // in one; an existing file of that name is overwritten.
        Files.write(f.toPath(), (String.join("\n", asLines) + "\n").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws IOException
    {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static String trace() throws IOException
    {
        StringBuilder sb = new StringBuilder();
        // Joins every file in the log folder whose name starts with DCR_trc_, in the order
        // listFiles returns them, which need not be sorted.
        for (File f : new File(Utils.GetLogDir()).listFiles((d, n) -> n.startsWith("DCR_trc_")))
            sb.append(read(f));
        return sb.toString();
    }

    static BMActivity openMain(String sFile)
    {
        Intent i = new Intent(Intent.ACTION_MAIN);
        // With a null name the intent has no FILETOOPEN extra.
        if (sFile != null)
            i.putExtra("FILETOOPEN", sFile);
        // setup() takes the activity through create, start, resume and visible before it is
        // returned.
        BMActivity a = Robolectric.buildActivity(BMActivity.class, i).setup().get();
        // The permission request BMActivity makes at its start
        while (shadowOf(a).getNextStartedActivity() != null);
        return a;
    }

    /**
     * Runs the main looper, its clock moving with real time, until the condition holds.
     */
    static void waitFor(BooleanSupplier cond)
    {
        // Limit of 15 s of real time; fail throws, which ends the loop.
        long lEnd = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean())
        {
            if (System.currentTimeMillis() > lEnd)
                fail("timed out");
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
            // Each round sleeps 20 ms and then moves the looper clock 20 ms, so delayed posts fire
            // close to their real schedule; a condition that already holds returns before the
            // looper runs at all.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    static String text(Activity a, int nId)
    {
        return ((TextView)a.findViewById(nId)).getText().toString();
    }

    static ListView bmList(BMActivity a)
    {
        ListView lv = a.getListView();
        // Makes the ListView build its row views from the adapter, so the test can find and press
        // rows.
        shadowOf(lv).populateItems();
        return lv;
    }

    static String alertText()
    {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    static AlertDialog dlg(Activity a, String sTag)
    {
        // Idles first so that pending fragment transactions are committed before the lookup; gives
        // null when no fragment has that tag.
        ShadowLooper.idleMainLooper();
        DialogFragment f = (DialogFragment)a.getFragmentManager().findFragmentByTag(sTag);
        return f == null ? null : (AlertDialog)f.getDialog();
    }

    /**
     * Long-presses the view; returns the context menu's dialog.
     */
    static AlertDialog contextMenu(View v)
    {
        // A list row needs showContextMenuForChild, which passes the row to the menu; other views
        // show their own menu.
        if (v.getParent() instanceof ListView)
            ((ListView)v.getParent()).showContextMenuForChild(v);
        else
            v.showContextMenu();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static MenuItem menuItem(AlertDialog menu, CharSequence title)
    {
        ListAdapter items = menu.getListView().getAdapter();
        // Compares title text and returns the first match; a missing title fails the test.
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem)items.getItem(i)).getTitle().toString().equals(title.toString()))
                return (MenuItem)items.getItem(i);
        fail("no menu item " + title);
        return null;
    }

    static void pick(AlertDialog menu, CharSequence title)
    {
        ListAdapter items = menu.getListView().getAdapter();
        // Clicks the index whose item is the same object menuItem found, so with two equal titles
        // only the first one is clicked.
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItem(i) == menuItem(menu, title))
                shadowOf(menu).clickOnItem(i);
        ShadowLooper.idleMainLooper();
    }

    static void clickOk(AlertDialog d)
    {
        // Idles after the click so that work the button's listener posted has run.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
