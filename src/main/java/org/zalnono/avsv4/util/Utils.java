/*
 * Static helpers for the screens: email validation, an OK-only alert with an "Error" form used for
 * server and network messages, an exit prompt and a check for whether a package is installed.
 */
package org.zalnono.avsv4.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.util.Patterns;

import androidx.appcompat.app.AlertDialog;

public class Utils {

    public static boolean isValidEmailAddress(String email) {
        // Checking null first makes null count as invalid; the matcher would otherwise throw on
        // it.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The null listener means OK only dismisses the dialog. show() does not block, so the caller
     * keeps running.
     */
    public static void showAlert(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public static void handleError(Activity activity, String message) {
        showAlert(activity, "Error", message);
    }

    /**
     * Asks before leaving: "Yes" closes every screen of the app, "No" keeps the current one.
     */
    public static void showExitAlert(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("Exit")
                .setMessage("Do you want to exit?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes this activity and every activity below it in the task that
                        // shares its affinity.
                        activity.finishAffinity();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Flag 0 asks only for basic package info. Absence is reported by NameNotFoundException, which
     * maps to false; other exceptions propagate.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
