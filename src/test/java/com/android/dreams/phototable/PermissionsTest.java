/*
 * Tests of the storage permission flow through PermissionsRequestActivity and
 * FlipperDreamSettings. request builds the activity with the permission list and an optional
 * previous intent. answer plays the user's reply and clears earlier started activities, so later
 * checks see only what the reply caused. The tests cover several things: the request code and its
 * record, finishing on grant or denial, reopening the settings, lock task mode, and the rationale
 * dialog that a pause and resume bring up.
 */
package com.android.dreams.phototable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * The same array the dreams pass, so the extras and permission results match what the code
     * under test asks for.
     */
    private static final String[] STORAGE = RuntimePermissionsUtils.REQUIRED_PERMISSION_ON_LAUNCH;
    private final Application mApplication = RuntimeEnvironment.getApplication();

    /**
     * The extras use the keys "permission_list" and "previous_intent". A null previous stands for
     * a caller with nothing to reopen.
     */
    private ActivityController<PermissionsRequestActivity> request(Intent previous) {
        Intent intent = new Intent(mApplication, PermissionsRequestActivity.class)
                .putExtra("permission_list", STORAGE).putExtra("previous_intent", previous);
        return Robolectric.buildActivity(PermissionsRequestActivity.class, intent).setup();
    }

    private void answer(Activity activity, boolean granted) {
        if (granted) {
            // The grant is made before the result is delivered, so any permission check during the
            // result already sees it granted, as after a real grant.
            shadowOf(mApplication).grantPermissions(STORAGE);
        }
        // Without this clear, getNextStartedActivity could return the intent that started the
        // request instead of one caused by the answer.
        shadowOf(mApplication).clearNextStartedActivities();
        // 101 is the request code the activity uses, as requestAsksWithCode101AndRecordsTheRequest
        // checks.
        activity.onRequestPermissionsResult(101, STORAGE, new int[] {granted
                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void settingsAskForThePermissionThenShowThePhotoFolder() {
        Activity settings = Robolectric.buildActivity(FlipperDreamSettings.class).setup().get();
        // Without the permission, onCreate starts the request and finishes before it sets any
        // content view.
        assertTrue(settings.isFinishing());
        Intent gate = shadowOf(mApplication).getNextStartedActivity();
        // The intent the settings started is reused as-is, so the request activity gets exactly
        // the extras the settings put in.
        answer(Robolectric.buildActivity(PermissionsRequestActivity.class, gate).setup().get(), true);

        // After a grant, the request starts the intent of the settings that sent it.
        Intent reopened = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(FlipperDreamSettings.class.getName(), reopened.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(FlipperDreamSettings.class, reopened).setup().get();
        String folder = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getPath();
        // The settings set a bare TextView as content, so it is the content's first child.
        ViewGroup content = shown.findViewById(android.R.id.content);
        assertEquals(shown.getString(R.string.photo_folder, folder),
                ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void requestAsksWithCode101AndRecordsTheRequest() {
        // With a null previous intent, nothing should be reopened later.
        Activity activity = request(null).get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, asked.requestCode);
        assertEquals(STORAGE[0], asked.requestedPermissions[0]);
        // Besides asking, the request records that the permission was requested.
        assertTrue(RuntimePermissionsUtils.isPermissionAlreadyRequested(STORAGE[0], activity));
    }

    @Test
    public void requestFinishesWithoutExtrasOnADenialAndOnAGrant() {
        // With no extras at all, the activity finishes during create.
        assertTrue(Robolectric.buildActivity(PermissionsRequestActivity.class).create().get()
                .isFinishing());
        Activity denied = request(new Intent("previous")).get();
        answer(denied, false);
        assertTrue(denied.isFinishing());
        // A denial starts nothing, even with a previous intent to go back to.
        assertNull(shadowOf(mApplication).getNextStartedActivity());
        Activity granted = request(null).get();
        answer(granted, true);
        assertTrue(granted.isFinishing());
        // A grant with no previous intent also starts nothing.
        assertNull(shadowOf(mApplication).getNextStartedActivity());
    }

    @Test
    public void requestStaysOpenInLockTaskMode() {
        // In locked task mode the request behaves differently on a grant. It stays open and starts
        // the previous intent itself, whose action "previous" the test checks.
        shadowOf(mApplication.getSystemService(ActivityManager.class))
                .setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
        ActivityController<PermissionsRequestActivity> controller = request(new Intent("previous"));
        answer(controller.get(), true);
        assertFalse(controller.get().isFinishing());
        assertEquals("previous", shadowOf(mApplication).getNextStartedActivity().getAction());
        // A later resume does not reopen it again.
        controller.pause().resume();
        assertNull(shadowOf(mApplication).getNextStartedActivity());
    }

    private AlertDialog rationale(ActivityController<PermissionsRequestActivity> controller) {
        // No dialog may exist before the resume cycle, so the one returned below comes from the
        // resume.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The rationale dialog appears only on a resume that follows a pause.
        controller.pause().resume();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rationaleShowsTheAppNameInBoldAndSettingsOpensThisAppsDetails() {
        AlertDialog dialog = rationale(request(null));
        Spanned text = (Spanned) ((TextView) dialog.findViewById(
                R.id.permission_description_text)).getText();
        // The first StyleSpan is taken to be the one around the app name.
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(mApplication.getString(R.string.app_name),
                text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button clicks go through a handler message, so the looper must run before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent details = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The data is "package:" followed by this app's package name, so the details screen opens
        // for this app.
        assertEquals("package:com.android.dreams.phototable", details.getDataString());
    }

    @Test
    public void rationaleCancelFinishesTheActivity() {
        ActivityController<PermissionsRequestActivity> controller = request(null);
        rationale(controller).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling after the click runs the handler message that finishes the activity.
        assertTrue(controller.get().isFinishing());
    }
}
