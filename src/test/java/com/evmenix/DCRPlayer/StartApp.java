/*
 * Starts the main screen the way the launcher does and prints its titles, bookmark rows and
 * control buttons to standard output for a person to read. A recording path given as the recording
 * system property is handed over in the FILETOOPEN extra; when the list is empty its empty-list
 * text is printed instead of rows. It asserts nothing.
 */
package com.evmenix.DCRPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not part of the suite: launches BMActivity as the launcher does, hands it the file
 * given as -Drecording=<path> the way "open with" does, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start()
    {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // An empty default means no file is opened.
        String sFile = System.getProperty("recording", "");
        if (!sFile.isEmpty())
            i.putExtra("FILETOOPEN", sFile);
        BMActivity a = Robolectric.buildActivity(BMActivity.class, i).setup().get();
        System.out.println("Titles: [" + TestUtil.text(a, R.id.left_text) + "] [" + TestUtil.text(a, R.id.right_text) + "]");
        ListView lv = a.getListView();
        // Rows exist as child views only after populateItems.
        shadowOf(lv).populateItems();
        if (lv.getCount() == 0)
            System.out.println("List: " + TestUtil.text(a, R.id.empty));
        for (int n = 0; n < lv.getChildCount(); n++)
        {
            ViewGroup row = (ViewGroup)lv.getChildAt(n);
            System.out.println("Row " + n + ": " + ((TextView)row.findViewById(R.id.offs)).getText() + " | "
                + ((TextView)row.findViewById(R.id.note)).getText() + " | " + ((TextView)row.findViewById(R.id.time)).getText());
        }
        ViewGroup panel = (ViewGroup)a.findViewById(R.id.CtrlPanel);
        StringBuilder sb = new StringBuilder("Buttons:");
        for (int n = 0; n < panel.getChildCount(); n++)
        {
            View b = panel.getChildAt(n);
            // Every panel child is cast to Button, so a child of another kind would throw.
            sb.append(' ').append(((Button)b).getText()).append(b.isEnabled() ? " (enabled)" : " (disabled)");
        }
        System.out.println(sb);
    }
}
