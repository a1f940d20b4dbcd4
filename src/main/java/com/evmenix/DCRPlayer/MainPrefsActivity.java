package com.evmenix.DCRPlayer;

import android.app.Activity;
import android.os.Bundle;

/**
 * Settings screen: hosts MainPrefsFragment.
 */
public class MainPrefsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Added once; after recreation the fragment manager restores it.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().replace(android.R.id.content, new MainPrefsFragment()).commit();
    }
}
