package com.evmenix.DCRPlayer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startWritesTraceAndShowsEmptyMainScreen() throws Exception
    {
        BMActivity a = Robolectric.buildActivity(BMActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertEquals(a.getString(R.string.open_tip), ((TextView)a.findViewById(R.id.left_text)).getText().toString());
        assertEquals(a.getString(R.string.bmlist_nofile), ((TextView)a.findViewById(R.id.empty)).getText().toString());
        assertFalse(a.findViewById(R.id.play).isEnabled());
        assertTrue(a.findViewById(R.id.fileopen).isEnabled());
        File[] logs = new File(Utils.GetLogDir()).listFiles((d, n) -> n.startsWith("DCR_trc_"));
        assertEquals(1, logs.length);
        String trace = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(trace, trace.contains("=== Liberty Player v1.0 ==="));
    }
}
