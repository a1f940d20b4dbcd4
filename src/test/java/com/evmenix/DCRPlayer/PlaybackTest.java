/*
 * Checks the playback controls of the main screen on a recording written to a temporary file: play
 * and stop, stopping at the end, the speed menu with its play toggle, stepping left and right, and
 * seeking with the position bar. Each test opens the file through the FILETOOPEN extra, acts on
 * views or on the activity's seek bar callbacks, and reads results from MainApp's current file and
 * native player. Sample counts and titles here agree at 8000 samples per second: 30 seconds is
 * 240000 samples.
 */
package com.evmenix.DCRPlayer;

import static com.evmenix.DCRPlayer.TestUtil.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BMActivity open(String... asLines) throws Exception
    {
        // Each call rewrites rec.dcr in the temporary folder and opens it through the FILETOOPEN
        // extra.
        File f = write(tmp.getRoot(), "rec.dcr", asLines);
        return openMain(f.getPath());
    }

    @Test
    public void playAdvancesAndStopStops() throws Exception
    {
        BMActivity a = open(RECORDING);
        a.findViewById(R.id.play).performClick();
        // Play creates the native player and stop releases it, so the tests use its presence as
        // the playing flag.
        assertNotNull(MainApp.GetNativePlayer());
        assertEquals("0:00:00 playing", text(a, R.id.left_text));
        assertTrue(a.findViewById(R.id.stop).isEnabled());
        waitFor(() -> MainApp.GetDCRFile().GetCurrentSample() >= 8000);
        // Holds only below ten seconds: integer division of the sample by 8000 gives one digit, so
        // 16000 samples read "0:00:02 playing".
        assertEquals("0:00:0" + MainApp.GetDCRFile().GetCurrentSample() / 8000 + " playing", text(a, R.id.left_text));
        a.findViewById(R.id.stop).performClick();
        assertNull(MainApp.GetNativePlayer());
        assertFalse(a.findViewById(R.id.stop).isEnabled());
        assertFalse(text(a, R.id.left_text).contains("playing"));
    }

    @Test
    public void playingStopsAtTheEnd() throws Exception
    {
        // 4000 samples at 8000 per second is half a second, so the end comes quickly.
        File f = write(tmp.getRoot(), "rec.dcr", "rate=8000", "samples=4000");
        ActivityController<BMActivity> c = Robolectric.buildActivity(BMActivity.class,
            new Intent().putExtra("FILETOOPEN", f.getPath())).setup();
        BMActivity a = c.get();
        a.findViewById(R.id.play).performClick();
        // Settings opened over the main screen and closed again while playing
        c.pause().stop().restart().start().resume();
        // Playing must survive the lifecycle round trip and stop on its own at the end, releasing
        // the player.
        waitFor(() -> MainApp.GetNativePlayer() == null);
        assertEquals(4000, MainApp.GetDCRFile().GetCurrentSample());
        // At the end the right step button is disabled.
        assertFalse(a.findViewById(R.id.right).isEnabled());
        // Integer division by 2048 passes for any progress from 2048 to 4095.
        assertEquals(1, ((SeekBar)a.findViewById(R.id.pos_bar)).getProgress() / 2048);
    }

    @Test
    public void speedMenuPlaysAtChosenSpeedAndPlayToggles() throws Exception
    {
        BMActivity a = open(RECORDING);
        Button play = (Button)a.findViewById(R.id.play);
        // The button text is the speed the next click plays.
        assertEquals("x1.0", play.getText().toString());
        AlertDialog menu = contextMenu(play);
        assertTrue(menuItem(menu, "x1.0").isChecked());
        // Picking a speed from the menu stores it as the last speed and starts playing at it.
        pick(menu, "x2.0");
        assertEquals(2.0f, Sett.m_fPlaySpeedLast, 0);
        assertNotNull(MainApp.GetNativePlayer());
        assertEquals("0:00:00 playing x2.0", text(a, R.id.left_text));
        assertEquals("x1.0", play.getText().toString());
        // Each click swaps between the two last speeds: 2.0 to 1.0, then back to 2.0.
        play.performClick();
        assertEquals(1.0f, Sett.m_fPlaySpeedLast, 0);
        assertEquals("x2.0", play.getText().toString());
        play.performClick();
        assertEquals(2.0f, Sett.m_fPlaySpeedLast, 0);
        // A speed picked while playing is played, and the one before stays the partner.
        pick(contextMenu(play), "x1.0");
        assertEquals(1.0f, Sett.m_fPlaySpeedLast, 0);
        assertEquals("x2.0", play.getText().toString());
    }

    @Test
    public void stepMovesByTheStepWithinTheFile() throws Exception
    {
        BMActivity a = open(RECORDING);
        // At sample 0 there is nothing to step back to, so left starts disabled.
        assertFalse(a.findViewById(R.id.left).isEnabled());
        // The menu stores the step in Sett.m_nCurrStep; "30 sec" becomes 30.
        pick(contextMenu(a.findViewById(R.id.right)), "30 sec");
        assertEquals(30, Sett.m_nCurrStep);
        a.findViewById(R.id.right).performClick();
        // 30 seconds at 8000 samples per second is 240000 samples.
        assertEquals(240000, MainApp.GetDCRFile().GetCurrentSample());
        a.findViewById(R.id.right).performClick();
        assertEquals(480000, MainApp.GetDCRFile().GetCurrentSample());
        a.findViewById(R.id.right).performClick();
        // A third step would pass the end, so the position stays at 480000.
        assertEquals(480000, MainApp.GetDCRFile().GetCurrentSample());
        pick(contextMenu(a.findViewById(R.id.left)), "1 min");
        // A one-minute step back from 480000 lands on 0.
        a.findViewById(R.id.left).performClick();
        assertEquals(0, MainApp.GetDCRFile().GetCurrentSample());
    }

    @Test
    public void seekBarMovesTitlesWhileDraggingAndSetsPositionOnRelease() throws Exception
    {
        BMActivity a = open(RECORDING);
        SeekBar bar = (SeekBar)a.findViewById(R.id.pos_bar);
        // The activity's listener methods are called directly, in the order a drag would call
        // them.
        a.onStartTrackingTouch(bar);
        bar.setProgress(1024);
        a.onProgressChanged(bar, 1024, true);
        // Progress 1024 shows 30 seconds while dragging, and the right title moves with it.
        assertEquals("0:00:30", text(a, R.id.left_text));
        assertEquals("09:30:30", text(a, R.id.right_text));
        a.onStopTrackingTouch(bar);
        // Only the release sets the position, 240000 samples, and makes bookmark index 2 current.
        assertEquals(240000, MainApp.GetDCRFile().GetCurrentSample());
        assertEquals(2, MainApp.GetDCRFile().m_nCurrBM);
    }
}
