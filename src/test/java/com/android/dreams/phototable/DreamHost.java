/*
 * Test helpers that play the system's part for a dream under Robolectric. mountInternalStorage
 * registers one non-removable volume at the external storage directory in a chosen media state.
 * start creates the dream service, binds and attaches it, then builds the DreamActivity the dream
 * asked for. shownPhoto reads the bitmap back from the window. Tests set up storage and
 * permissions before calling start, because the dream checks both while start runs.
 */
package com.android.dreams.phototable;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IRemoteCallback;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.service.dreams.DreamActivity;
import android.service.dreams.DreamService;
import android.service.dreams.IDreamManager;
import android.service.dreams.IDreamService;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/** Plays the system's part: a built-in volume, and a dream created, attached and looked at. */
final class DreamHost {
    /**
     * The state is an Environment media state, such as MEDIA_MOUNTED or MEDIA_UNMOUNTED as the
     * tests pass.
     */
    static void mountInternalStorage(String state) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class))
                .addStorageVolume(new StorageVolumeBuilder("internal",
                        Environment.getExternalStorageDirectory(), "internal",
                        UserHandle.CURRENT, state).setIsRemovable(false).build());
    }

    static <T extends DreamService> T start(Class<T> dreamClass) throws Exception {
        // This runs only onCreate; the dream gets no window until attach and the DreamActivity
        // below.
        T dream = Robolectric.buildService(dreamClass).create().get();
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // store the intent.
        Intent[] dreamActivityIntent = new Intent[1];
        // The proxy stands in for the dream manager. It records the intent of startDreamActivity
        // and answers every other call with false or null. A proxy that returns null for a
        // primitive boolean result throws NullPointerException, hence the false.
        ReflectionHelpers.setField(dream, "mDreamManager", Proxy.newProxyInstance(
                IDreamManager.class.getClassLoader(), new Class<?>[] {IDreamManager.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("startDreamActivity")) {
                        dreamActivityIntent[0] = (Intent) args[0];
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        IDreamService.Stub.asInterface(dream.onBind(new Intent(DreamService.SERVICE_INTERFACE)))
                .attach(new Binder(), false, false, new IRemoteCallback.Stub() {
                    @Override
                    public void sendResult(Bundle data) {
                    }
                });
        // This runs the work that attach posted, so the proxy holds the DreamActivity intent
        // before the next line uses it.
        shadowOf(Looper.getMainLooper()).idle();
        // setup drives DreamActivity through create, start and resume, which gives the dream the
        // window shownPhoto reads.
        Robolectric.buildActivity(DreamActivity.class, dreamActivityIntent[0]).setup();
        return dream;
    }

    /** The photo in the dream's window, or null when it shows none. */
    static Bitmap shownPhoto(DreamService dream) {
        ViewGroup content = dream.getWindow().findViewById(android.R.id.content);
        // This is null when the dream never set a content view, for example when storage is not
        // mounted.
        ImageView view = (ImageView) content.getChildAt(0);
        return view == null || view.getDrawable() == null ? null
                : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
