package com.evmenix.DCRPlayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;

public class AboutDlg {
    public static AlertDialog create(Context ctx) throws PackageManager.NameNotFoundException {
        PackageManager manager = ctx.getPackageManager();

        // Callers get null here instead of a dialog, so they must check the result before showing
        // it.
        if (manager == null)
            return null;

        // A missing package is not caught here; NameNotFoundException reaches the caller, as the
        // signature declares.
        PackageInfo package_info = manager.getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);

        String sVerNum = package_info.versionName;
        String sTitle = String.format(ctx.getString(R.string.about_dlg_title), ctx.getString(R.string.app_name));
        String sVersion = String.format(ctx.getString(R.string.about_dlg_vers), sVerNum);
        String sCopyright = ctx.getString(R.string.about_dlg_rights);
        String sAbout = ctx.getString(R.string.about_dlg_text);
        TextView message = new TextView(ctx);
        final SpannableString s = new SpannableString(sAbout);
        message.setPadding(7, 7, 7, 7);
        // The parts are separated by blank lines, and concatenation turns s into plain text.
        message.setText(sVersion + "\n\n" + sCopyright + "\n\n" + s);
        // Only web URLs in the combined text become clickable links.
        Linkify.addLinks(message, Linkify.WEB_URLS);

        AlertDialog.Builder bld = new AlertDialog.Builder(ctx)
                .setTitle(sTitle)
                .setCancelable(true)
                .setIcon(R.drawable.icon)
                .setPositiveButton(ctx.getString(android.R.string.ok), null)
                .setView(message);

        return bld.create();
    }
}
