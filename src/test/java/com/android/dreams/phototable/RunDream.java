package com.android.dreams.phototable;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.service.dreams.DreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start example (see README): plays the system's part on a device whose user allowed storage
 * access. Copies the files of -Dphotos=DIR into the shared Pictures folder, starts the dream named
 * by -Ddream (PhotoTableDream by default) and prints the size of each photo its window shows,
 * until the first one comes round again.
 */
@RunWith(RobolectricTestRunner.class)
public class RunDream {
    @Test
    public void run() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        File[] files = new File(System.getProperty("photos")).listFiles();
        for (File file : files) {
            Files.copy(file.toPath(), new File(pictures, file.getName()).toPath());
        }
        DreamHost.mountInternalStorage(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        DreamService dream = DreamHost.start(Class.forName(PhotoTableDream.class.getPackage()
                .getName() + "." + System.getProperty("dream", "PhotoTableDream"))
                .asSubclass(DreamService.class));

        Bitmap first = DreamHost.shownPhoto(dream);
        Bitmap shown = first;
        for (int i = 0; i < files.length && shown != null; i++) {
            System.out.println("photo " + shown.getWidth() + "x" + shown.getHeight());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PhotoTableDream.PHOTO_DELAY_MS));
            shown = DreamHost.shownPhoto(dream);
            if (shown.sameAs(first)) {
                break;
            }
        }
    }
}
