package com.android.dreams.phototable;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * FlipperDream's settings entry: shows the folder the dreams read photos from.
 */
public class FlipperDreamSettings extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!RuntimePermissionsUtils.isRequiredPermissionEnabled(
                this, RuntimePermissionsUtils.REQUIRED_PERMISSION_ON_LAUNCH)) {
            // PermissionsRequestActivity reopens these settings once the permission is granted.
            RuntimePermissionsUtils.startPermissionRequestActivity(
                    this, RuntimePermissionsUtils.REQUIRED_PERMISSION_ON_LAUNCH);
            finish();
            return;
        }
        TextView folderView = new TextView(this);
        folderView.setText(getString(R.string.photo_folder, PhotoTableDream.photoFolder()));
        setContentView(folderView);
    }
}
