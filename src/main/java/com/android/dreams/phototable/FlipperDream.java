package com.android.dreams.phototable;

/**
 * The second dream: the same photos as PhotoTableDream, gated through its own permission request.
 */
public class FlipperDream extends PhotoTableDream {
    @Override
    protected void startPermissionRequest() {
        RuntimePermissionsUtils.startPermissionRequestActivity(
                this, RuntimePermissionsUtils.REQUIRED_PERMISSION_ON_LAUNCH);
    }
}
