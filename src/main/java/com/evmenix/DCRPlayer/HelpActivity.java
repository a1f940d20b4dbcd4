/*
 * Shows the help layout as a screen of its own, with no logic beyond inflating that layout.
 */
package com.evmenix.DCRPlayer;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain help text screen.
 */
public class HelpActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
