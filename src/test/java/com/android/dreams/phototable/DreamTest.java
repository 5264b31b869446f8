/*
 * Robolectric tests of both dreams. setUp writes two blank images into the shared Pictures folder:
 * a.png at 40x30 and b.jpg at 20x50. Tests can therefore tell them apart by width 40 or height 50.
 * Each test mounts storage or not, grants the read permission or not, and starts a dream through
 * DreamHost. It then checks either the photo in the window or the activity the dream started.
 */
package com.android.dreams.phototable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.service.dreams.DreamService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DreamTest {
    private Application mApplication;

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // The 40 pixel width identifies this photo later.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png",
                new File(pictures, "a.png"));
        // The 50 pixel height identifies this photo, whatever lossy JPEG encoding does to its
        // pixels.
        ImageIO.write(new BufferedImage(20, 50, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(pictures, "b.jpg"));
    }

    /**
     * Sequence traced: a.png shows first because PNGs are listed before JPGs. After one
     * PHOTO_DELAY_MS (15000 ms), b.jpg replaces it. After a second delay the two-photo queue is
     * empty, next refills it, and a.png shows again.
     */
    private void assertShowsPhotosInTurn(Class<? extends DreamService> dreamClass) throws Exception {
        DreamHost.mountInternalStorage(Environment.MEDIA_MOUNTED);
        shadowOf(mApplication).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DreamService dream = DreamHost.start(dreamClass);
        assertEquals(40, DreamHost.shownPhoto(dream).getWidth());
        // Advancing the clock by exactly one delay runs the single post that mShowNextPhoto queued
        // for itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PhotoTableDream.PHOTO_DELAY_MS));
        assertEquals(50, DreamHost.shownPhoto(dream).getHeight());
        // The queue ran dry and is filled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PhotoTableDream.PHOTO_DELAY_MS));
        assertEquals(40, DreamHost.shownPhoto(dream).getWidth());
    }

    @Test
    public void photoTableDreamShowsThePhotosOneAfterAnother() throws Exception {
        assertShowsPhotosInTurn(PhotoTableDream.class);
    }

    @Test
    public void flipperDreamShowsThePhotosOneAfterAnother() throws Exception {
        assertShowsPhotosInTurn(FlipperDream.class);
    }

    /**
     * Neither permission nor storage is set up here. The permission check comes first in
     * onAttachedToWindow, so the dream asks before it ever looks at storage.
     */
    private void assertAsksForPermissionAndFinishes(Class<? extends DreamService> dreamClass)
            throws Exception {
        DreamService dream = DreamHost.start(dreamClass);
        // The dream starts the request from the application context, so the application shadow
        // records it.
        Intent request = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(PermissionsRequestActivity.class.getName(),
                request.getComponent().getClassName());
        assertEquals(RuntimePermissionsUtils.REQUIRED_PERMISSION_ON_LAUNCH,
                request.getStringArrayExtra("permission_list"));
        // The dream's window belongs to its DreamActivity, which finish() closes.
        assertTrue(((Activity) ReflectionHelpers.getField(dream, "mActivity")).isFinishing());
    }

    @Test
    public void photoTableDreamWithoutPermissionAsksForItAndFinishes() throws Exception {
        assertAsksForPermissionAndFinishes(PhotoTableDream.class);
    }

    @Test
    public void flipperDreamWithoutPermissionAsksForItAndFinishes() throws Exception {
        assertAsksForPermissionAndFinishes(FlipperDream.class);
    }

    /**
     * The permission is granted, but no volume is mounted. The dream returns before
     * setContentView, so the content has no child and shownPhoto gives null.
     */
    @Test
    public void dreamShowsNoPhotoWhenStorageIsNotMounted() throws Exception {
        shadowOf(mApplication).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertNull(DreamHost.shownPhoto(DreamHost.start(PhotoTableDream.class)));
    }
}
