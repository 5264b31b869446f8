/*
 * Tests of Utils' storage check and of FileSource listing and opening photo files. Volumes come
 * from DreamHost.mountInternalStorage. Each FileSource reads a JUnit temporary folder, and every
 * file written there holds its own name as bytes. A stream's content therefore shows which file
 * was opened.
 */
package com.android.dreams.phototable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The storage check and the folder listing. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * The rule gives each test a fresh empty folder, so files from one test never appear in
     * another's listing.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void mountedInternalVolumeIsMounted() {
        DreamHost.mountInternalStorage(Environment.MEDIA_MOUNTED);
        assertTrue(Utils.isStorageMounted(mContext));
    }

    @Test
    public void noVolumeOrAnUnmountedOneIsNotMounted() {
        // Utils keeps the last volume's path in a static field, which outlives a test.
        ReflectionHelpers.setStaticField(Utils.class, "internalSdDir", null);
        // With no volume recorded, the state is null and storage counts as not mounted.
        assertNull(Utils.getInternalSdState(mContext));
        assertFalse(Utils.isStorageMounted(mContext));
        DreamHost.mountInternalStorage(Environment.MEDIA_UNMOUNTED);
        assertFalse(Utils.isStorageMounted(mContext));
    }

    private FileSource sourceWith(String... names) throws Exception {
        for (String name : names) {
            // Each file's bytes are its name, so a stream read back names the file it came from.
            Files.write(new File(mFolder.getRoot(), name).toPath(), name.getBytes());
        }
        // Null settings are passed; the PhotoSource constructor does not use them.
        return new FileSource(mContext, null, mFolder.getRoot().getPath());
    }

    private static List<String> names(FileSource source) {
        List<String> names = new ArrayList<>();
        // Asking for 10 images covers every file any test writes, so the full listing comes back.
        for (PhotoSource.ImageData data : source.findImages(10)) {
            names.add(new File(data.url).getName());
        }
        return names;
    }

    @Test
    public void listsPngThenJpgGifBmpAndOpensThem() throws Exception {
        FileSource source = sourceWith("a.bmp", "b.gif", "c.jpg", "d.png", "e.txt");
        // The listing is grouped by extension in the order png, jpg, gif, bmp, not by file name.
        // e.txt has no image extension and is left out.
        assertEquals(List.of("d.png", "c.jpg", "b.gif", "a.bmp"), names(source));
        // findImages(1) yields d.png, the first in that order, and its stream holds "d.png". A
        // longSide of 0 is accepted here.
        try (InputStream stream = source.getStream(source.findImages(1).iterator().next(), 0)) {
            assertEquals("d.png", new String(stream.readAllBytes()));
        }
    }

    @Test
    public void matchesTheExtensionInLowerCaseAndSkipsNamesWithoutOne() throws Exception {
        // Extensions match regardless of case. Listing order: A.PNG comes before b.Jpg by
        // extension. "png" has no dot and "jpg." has an empty extension, so both are skipped.
        assertEquals(List.of("A.PNG", "b.Jpg"), names(sourceWith("b.Jpg", "A.PNG", "png", "jpg.")));
    }

    @Test
    public void getStreamOpensTheRawResourceWithoutUrlAndNothingForAMissingFile()
            throws Exception {
        PhotoSource.ImageData data = new PhotoSource.ImageData();
        // With only the id set and url left null, the id is read as a raw resource number and that
        // resource opens.
        data.id = String.valueOf(android.R.raw.loaderror);
        assertNotNull(sourceWith().getStream(data, 0));
        data.url = new File(mFolder.getRoot(), "gone.png").getPath();
        // A url naming a missing file yields null instead of an exception.
        assertNull(sourceWith().getStream(data, 0));
    }
}
