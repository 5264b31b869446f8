/*
 * Builds and shows a non-cancelable alert for one permission name, with a description that bolds
 * the app name and the icon of the permission's group. The positive button opens this package's
 * details page in system settings and then dismisses the alert. The negative button finishes the
 * hosting context, which therefore must be an Activity. dismissDialog does nothing when no alert
 * was created yet or when it is already hidden, so callers may invoke it at any time.
 */
package com.android.dreams.phototable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class PermissionsRequestRationaleDialog {
    private Context mContext = null;
    private AlertDialog mPermissionDialog = null;
    /**
     * Permission name used only to look up its group icon.
     */
    private String mPermission = "";

    public PermissionsRequestRationaleDialog(Context context, String permission) {
        mContext = context;
        mPermission = permission;
    }

    public void showPermissionRationaleDialog() {
        // Inflated with no parent because the AlertDialog hosts the view through setView.
        View view = ((LayoutInflater) mContext.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.permission_dialog, null);

        TextView descriptionView = view.findViewById(R.id.permission_description_text);
        ImageView iconView = view.findViewById(R.id.permission_dialog_storage_icon);

        descriptionView.setText(getDescription());
        iconView.setImageDrawable(getIcon());

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        // Back presses and outside touches cannot close the alert; the user must leave through one
        // of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(mContext.getResources().getString(R.string.permission_settings),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                String packageName = mContext.getPackageName();
                // Builds a package-scheme URI naming this app, which the details-settings action
                // needs in order to open the right page.
                Uri uri = Uri.fromParts("package", packageName, null);
                intent.setData(uri);
                // If no activity handles the settings intent, the exception is swallowed and the
                // alert still closes.
                try {
                    mContext.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    // Cannot run activity.
                }
                // Dismissed so the alert is gone when the user returns; the activity's next resume
                // builds a fresh one if the permission is still missing.
                dismissDialog();
            }
        });
        // mContext is cast to Activity here, so a non-Activity context would throw when this
        // button is pressed.
        builder.setNegativeButton(mContext.getResources().getString(R.string.permission_cancel),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Activity) mContext).finish();
            }
        });
        mPermissionDialog = builder.create();
        mPermissionDialog.show();
    }

    public void dismissDialog() {
        if (mPermissionDialog != null && mPermissionDialog.isShowing()) {
            mPermissionDialog.dismiss();
        }
    }

    private SpannableStringBuilder getDescription() {
        String appName = mContext.getResources().getString(R.string.app_name);
        String requestPermissionText = mContext.getResources().getString(
                R.string.permission_description, appName);

        SpannableStringBuilder sp = new SpannableStringBuilder(requestPermissionText);
        // Bolds the first occurrence of the app name. If the app name is "Photos" and starts at
        // index 6, the span runs from 6 to 12. The formatted text must contain the name, since
        // indexOf gives -1 otherwise and setSpan rejects the range.
        sp.setSpan(new StyleSpan(Typeface.BOLD),
                requestPermissionText.indexOf(appName),
                requestPermissionText.indexOf(appName) + appName.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sp;
    }

    private Drawable getIcon() {
        Drawable icon = null;
        PackageManager pm = mContext.getPackageManager();
        if (pm == null) {
            return null;
        }
        try {
            // Resolves the permission to its group and then to the group's icon. A
            // NameNotFoundException from either lookup is logged and null is returned, which
            // leaves the image view empty.
            PermissionInfo pi = pm.getPermissionInfo(mPermission, PackageManager.GET_PERMISSIONS);
            PermissionGroupInfo pgi = pm.getPermissionGroupInfo(pi.group, PackageManager.GET_PERMISSIONS);
            // An icon id of 0 means the group has no icon resource, so null is returned.
            if (pgi.icon != 0) {
                icon = pgi.loadIcon(pm);
                // The group icon is tinted with the app's permission color before display.
                icon.setTint(mContext.getResources().getColor(R.color.permission_icon));
            }
            return icon;
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
