package com.android.dreams.phototable;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.dreams.DreamService;
import android.widget.ImageView;

/**
 * Dream that shows the photos of the shared Pictures folder one after another. FlipperDream
 * shows them through this same code.
 */
public class PhotoTableDream extends DreamService {
    // How long each photo stays on screen.
    static final long PHOTO_DELAY_MS = 15000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PhotoSource mSource;
    private ImageView mPhotoView;

    private final Runnable mShowNextPhoto = new Runnable() {
        @Override
        public void run() {
            Bitmap photo = mSource.next();
            // Without a new photo the last one stays on screen.
            if (photo != null) {
                mPhotoView.setImageBitmap(photo);
            }
            mHandler.postDelayed(this, PHOTO_DELAY_MS);
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!RuntimePermissionsUtils.isRequiredPermissionEnabled(
                this, RuntimePermissionsUtils.REQUIRED_PERMISSION_ON_LAUNCH)) {
            startPermissionRequest();
            finish();
            return;
        }
        if (!Utils.isStorageMounted(this)) {
            return;
        }
        mSource = new FileSource(this, PreferenceManager.getDefaultSharedPreferences(this),
                photoFolder());
        mPhotoView = new ImageView(this);
        setContentView(mPhotoView);
        mHandler.post(mShowNextPhoto);
    }

    @Override
    public void onDetachedFromWindow() {
        mHandler.removeCallbacks(mShowNextPhoto);
        super.onDetachedFromWindow();
    }

    /** The folder both dreams read photos from, which FlipperDreamSettings shows. */
    static String photoFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .getPath();
    }

    protected void startPermissionRequest() {
        RuntimePermissionsUtils.startPermissionRequestActivity(
                this, RuntimePermissionsUtils.REQUIRED_PERMISSION_ON_LAUNCH);
    }
}
