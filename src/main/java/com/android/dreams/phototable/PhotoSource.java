package com.android.dreams.phototable;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;

/**
 * A queue of photos from one source, handed out one at a time as bitmaps.
 */
public abstract class PhotoSource {
    // How many images one fill of the queue asks the source for.
    private static final int QUEUE_FILL_SIZE = 100;

    public static class ImageData {
        public String id;
        public String url;
    }

    public static class AlbumData {
    }

    protected final Resources mResources;
    protected String mSourceName;
    private final LinkedList<ImageData> mImageQueue = new LinkedList<ImageData>();

    public PhotoSource(Context context, SharedPreferences settings) {
        mResources = context.getResources();
    }

    protected void fillQueue() {
        mImageQueue.addAll(findImages(QUEUE_FILL_SIZE));
    }

    /**
     * Decodes the next photo, refilling the queue once it runs dry. Null when the source has no
     * photo, or the next one cannot be opened or decoded.
     */
    public Bitmap next() {
        if (mImageQueue.isEmpty()) {
            fillQueue();
        }
        ImageData data = mImageQueue.poll();
        if (data == null) {
            return null;
        }
        DisplayMetrics metrics = mResources.getDisplayMetrics();
        InputStream is = getStream(data, Math.max(metrics.widthPixels, metrics.heightPixels));
        if (is == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                log(mSourceName, e.toString());
            }
        }
    }

    protected void log(String tag, String message) {
        if (BuildConfig.DEBUG) {
            Log.i(tag, message);
        }
    }

    public abstract Collection<AlbumData> findAlbums();

    protected abstract Collection<ImageData> findImages(int howMany);

    protected abstract InputStream getStream(ImageData data, int longSide);
}
