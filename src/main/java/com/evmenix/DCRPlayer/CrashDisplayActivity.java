/*
 * Shows the details of a crash passed in the launching intent as the serializable extra "e". The
 * exception class, file, class, method, line and message fill the placeholders of the msgExcept
 * string. The close button finishes the activity.
 */
package com.evmenix.DCRPlayer;

import android.app.Activity;
import android.app.ApplicationErrorReport;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class CrashDisplayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crash_dialog);
		// Retrieve the exception
		final Throwable e = (Throwable)getIntent().getSerializableExtra("e");
		
		// Extract the crash details to fill the message placeholders
        final ApplicationErrorReport.CrashInfo crash = new ApplicationErrorReport.CrashInfo(e);
        String msg = getString(R.string.msgExcept);
        // The line number is turned into a decimal string because TextUtils.replace takes
        // CharSequence values.
        String txt = String.format("%1$d", crash.throwLineNumber);
        TextView tv = (TextView) findViewById(R.id.text);
        // TextUtils.replace swaps each literal token for the value in the same position, so %5$s
        // receives the line number. A null exception message becomes an empty string.
        tv.setText(TextUtils.replace(msg, new String[] {"%1$s", "%2$s", "%3$s", "%4$s", "%5$s", "%6$s"},
                        new CharSequence[] { crash.exceptionClassName, crash.throwFileName,
                        crash.throwClassName, crash.throwMethodName, txt, crash.exceptionMessage == null ? "" : crash.exceptionMessage } ));
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Public with a single View parameter, which is the form a layout's android:onClick handler
     * needs.
     */
    public void onCloseClick(View source)
	{
		this.finish();
	}
}
