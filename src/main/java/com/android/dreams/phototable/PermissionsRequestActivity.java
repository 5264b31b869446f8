/*
 * Runs the runtime-permission flow for a list of permission names passed in the launching intent,
 * then starts an optional previous intent once none are still denied. Each resume recomputes which
 * permissions are still not granted. If the first of them was asked before and the system offers
 * no rationale, it shows a dialog that leads to the app's settings page. Otherwise it marks each
 * one as asked in shared preferences and requests them all. A denial in the result finishes the
 * activity, while a full grant, or an empty list on resume, starts the previous intent.
 */
package com.android.dreams.phototable;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Iterator;

public class PermissionsRequestActivity extends Activity
        implements ActivityCompat.OnRequestPermissionsResultCallback{
    private Intent mDreamPreviousIntent = null;
    private Bundle mExtras = null;
    private ArrayList<String> mRequestPermissionsList = new ArrayList<>();
    PermissionsRequestRationaleDialog mDialog = null;
    boolean mPickMode = false;

    /**
     * Set by startDreamActivity so that a later resume with nothing left to ask does not start the
     * previous intent a second time.
     */
    private boolean mIsAlreadyDreamStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mExtras = getIntent().getExtras();
        if (mExtras == null) {
            // PermissionsRequestActivity must be started through RuntimePermissionsUtils.
            finish();
            return;
        }

        // Stays null when the activity is started through the dream overloads, which put no
        // previous_intent extra; startDreamActivity then starts nothing.
        mDreamPreviousIntent = (Intent) mExtras.get("previous_intent");
    }

    @Override
    protected void onResume() {
        super.onResume();

        String[] requestedPermission = (String[]) mExtras.get("permission_list");
        mRequestPermissionsList = RuntimePermissionsUtils.getDisabledPermissionList(
                this, requestedPermission);

        if (mRequestPermissionsList.size() > 0) {
            // Only the first missing permission decides the branch. A permission asked before with
            // no rationale offered is usually refused without any prompt, so the user is sent to
            // the settings page instead.
            if (RuntimePermissionsUtils.isPermissionAlreadyRequested(
                    mRequestPermissionsList.get(0), this) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(
                            this, mRequestPermissionsList.get(0))) {
                // Dismiss the dialog from an earlier resume, such as on returning from settings,
                // so two dialogs are never stacked.
                if (mDialog != null) {
                    mDialog.dismissDialog();
                }
                mDialog = new PermissionsRequestRationaleDialog(
                        this, mRequestPermissionsList.get(0));
                mDialog.showPermissionRationaleDialog();
            } else {
                Iterator<String> permissionIterator = mRequestPermissionsList.iterator();
                while (permissionIterator.hasNext()) {
                    String permission = permissionIterator.next();
                    // Marking before the request lets the next resume tell a first request from a
                    // repeated one.
                    if (RuntimePermissionsUtils.isPermissionAlreadyRequested(permission, this) == false) {
                        RuntimePermissionsUtils.setPermissionRequested(permission, this);
                    }
                }
                // Request code 101 is the only case matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, mRequestPermissionsList.toArray(
                        new String[mRequestPermissionsList.size()]),
                        101);
            }
        } else {
            // Reached when everything is already granted, for example after the user enabled it in
            // settings and came back.
            if (mIsAlreadyDreamStarted == false) {
                startDreamActivity();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 101: {
                // A single denied entry ends the flow without starting the previous intent.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        finish();
                        return;
                    }
                }

                startDreamActivity();

                break;
            }
        }
    }

    private void startDreamActivity() {
        mIsAlreadyDreamStarted = true;
        // In lock task mode the activity is not finished here.
        if (RuntimePermissionsUtils.isInLockTaskMode(getBaseContext()) == false) {
            finish();
        }
        if (mDreamPreviousIntent != null) {
            mDreamPreviousIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(mDreamPreviousIntent);
        }
        // Zero animation ids make the switch to the next screen appear instant.
        overridePendingTransition(0, 0);
    }
}
