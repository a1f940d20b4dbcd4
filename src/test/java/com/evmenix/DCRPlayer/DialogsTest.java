/*
 * Robolectric tests of BMActivity's file properties, stream choice and speech enhancement dialogs,
 * plus its video area. Each test writes a small recording into a temporary folder, opens it, picks
 * a menu item and reads the dialog found under its tag. It then checks the file's saved text, the
 * Sett fields, the open file object or the text of trace().
 */
package com.evmenix.DCRPlayer;

import static com.evmenix.DCRPlayer.TestUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two video sizes and three channel entries with '-' in the middle; the streams dialog
     * disables the third video button and the second and fourth audio buttons.
     */
    private static final String[] VIDEO = {"rate=8000", "samples=480000", "video=320x240,640x480", "channels=Judge,-,Witness"};

    private static String text(AlertDialog d, int nId)
    {
        return ((TextView)d.findViewById(nId)).getText().toString();
    }

    @Test
    public void propertiesShowTheFileAndSaveChangedNotes() throws Exception
    {
        File f = write(tmp.getRoot(), "rec.dcr", "rate=8000", "samples=480000", "video=320x240", "notes=Case 12\\nRoom 3");
        BMActivity a = openMain(f.getPath());
        shadowOf(a).clickMenuItem(R.id.menu_main_prop);
        AlertDialog d = dlg(a, BMActivity.TAG_FILE_PROP_DLG);
        assertEquals("rec.dcr", text(d, R.id.prop_filename));
        assertEquals(tmp.getRoot().getPath(), text(d, R.id.prop_location));
        // A file this small rounds to 0.00 MB.
        assertEquals("0.00 MB (" + f.length() + " bytes)", text(d, R.id.prop_size));
        // 480000 samples at 8000 a second make 60 seconds.
        assertEquals("0:01:00", text(d, R.id.prop_dur));
        assertEquals("Audio channels: 1", text(d, R.id.prop_audio));
        assertEquals("PCM 16 bit, 8000 Hz", text(d, R.id.prop_aud_fmt));
        assertEquals(9, ((TableLayout)d.findViewById(R.id.tbl_prop)).getChildCount());
        EditText notes = (EditText)d.findViewById(R.id.file_notes);
        // The file's backslash n is shown as a real line break, and the saved notes end their line
        // with a newline.
        assertEquals("Case 12\nRoom 3", notes.getText().toString());
        notes.setText("Case 13");
        clickOk(d);
        assertFalse(d.isShowing());
        assertTrue(read(f), read(f).contains("notes=Case 13\n"));

        // A save that fails keeps the dialog open with a warning.
        f.delete();
        f.mkdir();
        shadowOf(a).clickMenuItem(R.id.menu_main_prop);
        d = dlg(a, BMActivity.TAG_FILE_PROP_DLG);
        ((EditText)d.findViewById(R.id.file_notes)).setText("lost");
        clickOk(d);
        assertTrue(d.isShowing());
        assertNotNull(dlg(a, "alert"));
    }

    @Test
    public void readOnlyPropertiesAreNotEditable() throws Exception
    {
        BMActivity a = openMain(write(tmp.getRoot(), "ro.dcr", "rate=8000", "samples=8000", "readonly=1").getPath());
        shadowOf(a).clickMenuItem(R.id.menu_main_prop);
        assertFalse(dlg(a, BMActivity.TAG_FILE_PROP_DLG).findViewById(R.id.file_notes).isEnabled());
    }

    @Test
    public void streamsDialogChoosesStreamsAndShowsOrHidesVideo() throws Exception
    {
        BMActivity a = openMain(write(tmp.getRoot(), "v.dcr", VIDEO).getPath());
        assertEquals(View.VISIBLE, a.findViewById(R.id.gl_vid_view).getVisibility());
        shadowOf(a).clickMenuItem(R.id.menu_main_streams);
        AlertDialog d = dlg(a, BMActivity.TAG_STREAMS_DLG);
        // The first video stream is selected when the dialog opens.
        assertTrue(((RadioButton)d.findViewById(R.id.radio_vid1)).isChecked());
        assertTrue(d.findViewById(R.id.radio_vid2).isEnabled());
        assertFalse(d.findViewById(R.id.radio_vid3).isEnabled());
        assertEquals("Judge", text(d, R.id.radio_aud1));
        assertFalse(d.findViewById(R.id.radio_aud2).isEnabled());
        assertEquals("Witness", text(d, R.id.radio_aud3));
        assertFalse(d.findViewById(R.id.radio_aud4).isEnabled());
        ((RadioButton)d.findViewById(R.id.radio_vid2)).setChecked(true);
        ((RadioButton)d.findViewById(R.id.radio_aud3)).setChecked(true);
        clickOk(d);
        // Stream choices are kept zero-based, so the second video is 1 and the third audio is 2;
        // the new video channel is decoded at once.
        assertEquals(1, Sett.m_nVidStream);
        assertEquals(2, Sett.m_nAudStream);
        assertEquals(1, MainApp.GetDCRFile().GetActiveVidChannel());
        assertTrue(trace().contains("DecVideoForPos[ch=1]=1"));

        shadowOf(a).clickMenuItem(R.id.menu_main_streams);
        d = dlg(a, BMActivity.TAG_STREAMS_DLG);
        ((RadioButton)d.findViewById(R.id.radio_novideo)).setChecked(true);
        clickOk(d);
        assertEquals(View.GONE, a.findViewById(R.id.gl_vid_view).getVisibility());
    }

    @Test
    public void speechDialogSavesAtOnceAndRestartsPlaying() throws Exception
    {
        BMActivity a = openMain(write(tmp.getRoot(), "rec.dcr", RECORDING).getPath());
        // Playback is started so the test covers a change made while playing.
        a.findViewById(R.id.play).performClick();
        shadowOf(a).clickMenuItem(R.id.menu_main_speechenh);
        AlertDialog d = dlg(a, BMActivity.TAG_SPEECH_DLG);
        assertEquals("80%", text(d, R.id.noise_perc));
        // The tone bar is disabled while the tone box is unchecked.
        assertFalse(d.findViewById(R.id.tone_bar).isEnabled());
        ((CheckBox)d.findViewById(R.id.check_tone)).setChecked(true);
        SpeechDlg dlg = (SpeechDlg)a.getFragmentManager().findFragmentByTag(BMActivity.TAG_SPEECH_DLG);
        SeekBar tone = (SeekBar)d.findViewById(R.id.tone_bar);
        tone.setProgress(15);
        // The listener is called by hand with fromUser true, as a drag would call it; progress 15
        // ends as a tone of +3.
        dlg.onProgressChanged(tone, 15, true);
        ((CheckBox)d.findViewById(R.id.check_noise)).setChecked(false);
        // The settings change without pressing OK.
        assertTrue(Sett.m_Speech.m_bTone);
        assertEquals(3.0f, Sett.m_Speech.m_fTone, 0);
        assertFalse(Sett.m_Speech.m_bNoise);
        // Reading the settings again shows the value was stored, not only held in memory.
        Sett.ReadSett();
        assertEquals(3.0f, Sett.m_Speech.m_fTone, 0);
        // The trace shows noise off with its 0.80 level kept, and tone on at +3.
        assertTrue(trace(), trace().contains("Noise=0(0.80) Tone=1(+3)"));
    }

    @Test
    public void videoAreaFollowsTheFileAndDecodesEachPosition() throws Exception
    {
        BMActivity a = openMain(write(tmp.getRoot(), "audio.dcr", RECORDING).getPath());
        // A file without video gets no video area.
        assertEquals(View.GONE, a.findViewById(R.id.gl_vid_view).getVisibility());
        a = openMain(write(tmp.getRoot(), "v.dcr", VIDEO).getPath());
        assertEquals(View.VISIBLE, a.findViewById(R.id.gl_vid_view).getVisibility());
        a.findViewById(R.id.right).performClick();
        assertEquals("", MainApp.GetDCRFile().GetVideoErr(0));
        // The error names stream 3 for index 2, so the indexes are zero-based and the message is
        // one-based.
        assertEquals("No video stream 3", MainApp.GetDCRFile().GetVideoErr(2));
        String sTrace = trace();
        // split gives one piece more than there are matches, so at least 3 pieces means at least
        // two decodes on channel 0 after v.dcr was last named, for example one at opening and one
        // after the move.
        assertTrue(sTrace.substring(sTrace.lastIndexOf("v.dcr")).split("DecVideoForPos\\[ch=0\\]=1", -1).length >= 3);
    }
}
