/*
 * Static helpers for the rest of the app: the app name and package time stamps, browse, temp and
 * log paths, error message boxes, screen orientation, URL and file-name checks, time formatting
 * and an email-only share chooser. Most of them read the global context through
 * MainApp.getAppContext, so that context must exist before they are called. Apart from the
 * EXTENSIONS list, the class keeps no state.
 */
package com.evmenix.DCRPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/***
 * Utility-class for different needs. 
 ***/

public class Utils
{
	public static String GetAppName()
	{
		Context ctx = MainApp.getAppContext();
		Resources appR = ctx.getResources();
		// Looks up the "app_name" string by name at run time rather than through a generated
		// resource constant.
		return appR.getText(appR.getIdentifier("app_name", "string", ctx.getPackageName())).toString();
	}
	
	/**
	 * Formats the package's last update time; any failure, such as a package lookup error, yields
	 * an empty string.
	 */
	public static String GetAppInstallDate(Context context){
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);

			Date lastUpdateDate = new Date(packageInfo.lastUpdateTime);

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
			return dateFormat.format(lastUpdateDate);
		} catch (Exception ex){
			return  "";
		}
	}	

	public static String GetAppBuildDate(Context context){
		try {
			// Any parse or format failure returns an empty string.
			Date buildDate = new Date(Long.parseLong("1671194405036"));

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
			return dateFormat.format(buildDate);
		} catch (Exception ex){
			return  "";
		}
	}

	public static boolean IsDirExistAndReadable(File d)
	{
		if(d == null)
			return false;
		return	d.exists()  			// File is directory, exists and its readable
			&& d.isDirectory()
			&& d.canRead();
	}

	/**
	 * Walks up the parent chain until it finds a readable directory: "/a/b/x.dcr" tries the file
	 * itself, then "/a/b", then "/a". Past the root it tries external storage, and if that fails
	 * it returns "/".
	 */
	public static String GetDirForBrowse(String d)
	{
		String pathDir = d;
		File pDir;
		while(true)
		{
			pDir = new File(pathDir);
			if(Utils.IsDirExistAndReadable(pDir))
				return pDir.getAbsolutePath();
			pathDir = pDir.getParent();
			if(pathDir == null)
			{
				pDir = Environment.getExternalStorageDirectory();
				if(Utils.IsDirExistAndReadable(pDir))
					return pDir.getAbsolutePath();
				else
					break;
			}
		}
		return "/";
	}

	/**
	 * Logs the message first, then shows an alert titled with the app name whose OK button only
	 * closes it.
	 */
	public static void MsgBoxErr(Activity activity, String msg)
	{
		DCRFileJ.Prot("MsgBoxErr: " + msg);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(msg).setIcon(R.drawable.alert_dialog_icon)
			.setTitle(Utils.GetAppName())
			.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
			}});
		AlertDialog alert = builder.create();
		alert.setOwnerActivity(activity);
		alert.show();
	}

	public static void MsgBoxErr(Activity activity, int idMsg)
	{
		MsgBoxErr(activity, MainApp.getAppContext().getString(idMsg));
	}

	public static String GetAppFilesDir()
	{
		Context ctx = MainApp.getAppContext();
		// getExternalFilesDir can return null when external storage is unavailable; the log
		// directory path is built from this result.
		File f = ctx.getExternalFilesDir(null);
		return f.getAbsolutePath();
	}

	public static String GetLogDir()
	{
		return GetAppFilesDir() + "/logs";
	}

	public static int GetOrientation()
	{
		Context ctx = MainApp.getAppContext();
		int st = ctx.getResources().getConfiguration().orientation;
		// When the configuration gives no orientation, the display rotation decides: 90 or 270
		// degrees counts as landscape, and anything else as portrait.
		if(st == Configuration.ORIENTATION_UNDEFINED)
		{
			Display d = ((WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int rotation = d.getRotation();
			st = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		}
		return st;
	}

	public static String GetTmpDir()
	{
		File f = Environment.getExternalStorageDirectory();
		// Falls back to the literal "/sdcard" root when no external storage directory is returned.
		String sdcard = f == null ? "/sdcard" : f.getAbsolutePath();
		return	sdcard
				+ "/Android/data/"
				+ MainApp.getAppContext().getPackageName()
				+ "/cache";
	}

	public static String GetTmpFileName(Activity activity)
	{
		String tmpfile = null;
		String tmpdir = Utils.GetTmpDir();
		try {
			File tmpdirF = new File(tmpdir);
			// The result of mkdirs is ignored; a missing directory shows up as the IOException
			// handled below.
			tmpdirF.mkdirs();
			File tf = null;
			try {
				tf = File.createTempFile("~inet_",".dcr", tmpdirF);
			}
			catch (IOException ex){
				DCRFileJ.Prot("!!! " + String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), ex.toString()));
			}

			// The first failure is only logged; a second failure in the cache dir reaches the
			// outer catch, shows an error box and returns null.
			if(tf == null)	// fall back to the app cache dir
				tf = File.createTempFile("~inet_",".dcr", MainApp.getAppContext().getCacheDir());

			// The file is only marked for deletion when the JVM exits, so it stays on disk until
			// then.
			tf.deleteOnExit();
			tmpfile = tf.getAbsolutePath();
		} catch (IOException ex) {
			Utils.MsgBoxErr(activity,
					String.format(MainApp.getAppContext().getString(R.string.err_unexp_except), ex.toString()));
		}
		return tmpfile;
	}

	public static boolean IsURLValid(String url)
	{
		try {
			URL u = new URL(url);
			String scheme = u.getProtocol();
			return	scheme.equalsIgnoreCase("http")
				||	scheme.equalsIgnoreCase("https");
		} catch (MalformedURLException ex){
			return false;
		}
	}

	public static void setETReadOnly(EditText et)
	{
		et.setEnabled(false);
		et.setFocusable(false);
	}

	public static void setETReadOnly(EditText et, boolean ro)
	{
		et.setEnabled(!ro);
		et.setFocusable(!ro);
	}

	/**
	 * Splits the seconds into parts: 3725 gives "01:02:05", 125 gives "02:05" and 45 gives "45",
	 * with no padding on the seconds-only form.
	 */
	public static String SecToString(int nSec)
	{
		int secAll = nSec;
		int hours = nSec/3600;
		secAll -= hours * 3600;
		int min = secAll/60;
		secAll -= min * 60;
		int sec = secAll % 60;
		String sTime;
		if(hours > 0)
			sTime = String.format("%02d:%02d:%02d", hours, min, sec);
		else if(min > 0)
			sTime = String.format("%02d:%02d", min, sec);
		else
			sTime = String.format("%d", sec);
		return sTime;
	}

	public final static String[] EXTENSIONS = {".dcr"};

	protected static boolean checkExtension(File f)
	{
		boolean rc = false;
		for(String ext: EXTENSIONS)
		{
			// Requires at least one character before the match but accepts it anywhere in the
			// name, so "a.dcr.bak" matches and ".dcr" does not.
			if(f.getName().indexOf(ext) > 0)
			{
				rc = true;
				break;
			}
		}
		return rc;
	}

	public static String getFileExtension(File f)
	{
		String ext = null;
		String s = f.getName();
		int i = s.lastIndexOf('.');

		// A leading dot or a trailing dot gives null: ".profile" and "clip." return null, while
		// "Clip.DCR" returns "dcr".
		if(i > 0 &&  i < s.length() - 1)
			ext = s.substring(i + 1).toLowerCase();

		return ext;
	}

	// Builds a chooser limited to apps that handle mailto
	/** @noinspection unused*/
	public static Intent createEmailOnlyChooserIntent(Intent source,
														CharSequence chooserTitle) {
		Stack<Intent> intents = new Stack<>();
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", "info@domain.com", null));
		// Finds the apps that handle a mailto send, then addresses a copy of the source intent to
		// each of those packages.
		List<ResolveInfo> activities = MainApp.getAppContext().getPackageManager()
				.queryIntentActivities(i, 0);

		for(ResolveInfo ri : activities) {
			Intent target = new Intent(source);
			target.setPackage(ri.activityInfo.packageName); // package name for each potential extra intent
			intents.add(target);
		}

		if(!intents.isEmpty()) {
			// The first copy becomes the chooser's main target and the rest become extra initial
			// intents; if no app handles mailto, the chooser wraps the plain source intent.
			Intent chooserIntent = Intent.createChooser(intents.remove(0),
					chooserTitle);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					intents.toArray(new Parcelable[intents.size()]));

			return chooserIntent;
		} else {
			return Intent.createChooser(source, chooserTitle);
		}
	}

}
