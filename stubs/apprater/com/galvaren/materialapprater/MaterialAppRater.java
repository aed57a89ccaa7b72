/*
 * Stand-in for com.galvaren.materialapprater.MaterialAppRater (the app maker's rating-prompt library, not published): a
 * plain "rate this app" dialog. show() puts it up once per installed app version (or only once ever, unless
 * showAgainWhenAppVersionNameChanged(true)) and reports whether it did. "Rate" opens the app's store page; "No thanks"
 * calls the negative listener; backing out calls the cancel listener.
 */
package com.galvaren.materialapprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

public class MaterialAppRater {

    private static final String PREFS = "MaterialAppRater";
    private static final String KEY_SHOWN_VERSION = "shown_version";

    private final Activity activity;
    private boolean showAgainWhenAppVersionNameChanged;
    private DialogInterface.OnClickListener onNegative;
    private DialogInterface.OnCancelListener onCancel;

    private MaterialAppRater(Activity activity) {
        this.activity = activity;
    }

    public static MaterialAppRater context(Activity activity) {
        return new MaterialAppRater(activity);
    }

    public MaterialAppRater showAgainWhenAppVersionNameChanged(boolean showAgain) {
        showAgainWhenAppVersionNameChanged = showAgain;
        return this;
    }

    public MaterialAppRater setOnNegative(DialogInterface.OnClickListener listener) {
        onNegative = listener;
        return this;
    }

    public MaterialAppRater setOnCancel(DialogInterface.OnCancelListener listener) {
        onCancel = listener;
        return this;
    }

    /**
     * True when the prompt was put up, false when it was already shown before.
     */
    public boolean show() {
        SharedPreferences preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String version = versionName();
        String shownVersion = preferences.getString(KEY_SHOWN_VERSION, null);
        if (shownVersion != null && (!showAgainWhenAppVersionNameChanged || shownVersion.equals(version))) {
            return false;
        }
        preferences.edit().putString(KEY_SHOWN_VERSION, version).apply();
        new AlertDialog.Builder(activity)
                .setTitle("Enjoying the app?")
                .setMessage("Please take a moment to rate it.")
                .setPositiveButton("Rate", (dialog, which) -> openStorePage())
                .setNegativeButton("No thanks", onNegative)
                .setOnCancelListener(onCancel)
                .show();
        return true;
    }

    private void openStorePage() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            // no store app on this device
        }
    }

    private String versionName() {
        try {
            String name = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
