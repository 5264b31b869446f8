/*
 * Static helpers shared by the dreams, the settings screen and PermissionsRequestActivity. They
 * launch that activity with a list of permission names, filter a list down to those not yet
 * granted, check required permissions, and record in default shared preferences which permissions
 * have been asked. Each preference key is the permission name itself, stored as true once
 * requested and never cleared here. The three launch overloads differ only in whether they add the
 * new-task flag and whether they pass the caller's own intent as previous_intent.
 */
package com.android.dreams.phototable;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class RuntimePermissionsUtils {
    // Constants
    public static final String[] REQUIRED_PERMISSION_ON_LAUNCH =
            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};

    public static void startPermissionRequestActivity(PhotoTableDream photoTableDream,
                                                      String[] requestPermissions) {
        Intent intent = new Intent(photoTableDream, PermissionsRequestActivity.class);
        intent.putExtra("permission_list", requestPermissions);

        // setFlags replaces any earlier flags, then NEW_TASK is added. The settings overload below
        // leaves NEW_TASK out.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        photoTableDream.startActivity(intent);
    }

    public static ArrayList<String> getDisabledPermissionList(
            Context context, String[] requestPermissions) {
        ArrayList<String> requestPermissionsList = new ArrayList<String>();
        // Input order is kept, so the activity's get(0) is the earliest listed permission still
        // missing. An empty array gives an empty list.
        for (String permission : requestPermissions) {
            if (ContextCompat.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissionsList.add(permission);
            }
        }

        return requestPermissionsList;
    }

    public static boolean isRequiredPermissionEnabled(
            Context context, String[] requiredPermissions) {
        // Before M, permissions are granted at install time, so the check is skipped and true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : requiredPermissions) {
                if (ContextCompat.checkSelfPermission(context, permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        // Allow any permissions on L or earlier.
        return true;
    }

    public static void setPermissionRequested(String permission, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so the flag is stored before the activity goes on to
        // request the permission.
        prefs.edit().putBoolean(permission, true).commit();
    }

    public static boolean isPermissionAlreadyRequested(String permission, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, meaning the permission has never been requested.
        return prefs.getBoolean(permission, false);
    }

    public static void startPermissionRequestActivity(FlipperDreamSettings flipperDreamSettings,
                                                      String[] requestPermissions) {
        Intent intent = new Intent(flipperDreamSettings, PermissionsRequestActivity.class);
        // Passes the settings screen's own launching intent so PermissionsRequestActivity can
        // start it again once everything is granted.
        intent.putExtra("previous_intent", flipperDreamSettings.getIntent());
        intent.putExtra("permission_list", requestPermissions);

        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        flipperDreamSettings.startActivity(intent);
    }

    public static void startPermissionRequestActivity(FlipperDream flipperDream,
                                                      String[] requestPermissions) {
        Intent intent = new Intent(flipperDream, PermissionsRequestActivity.class);
        intent.putExtra("permission_list", requestPermissions);

        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        flipperDream.startActivity(intent);
    }

    public static boolean isInLockTaskMode(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager is treated the same as not being in lock task mode.
        if (am != null && am.isInLockTaskMode()) {
            return true;
        }
        return false;
    }
}
