/*
 * Hosts alert dialogs asked for by intents that carry ACTION_SHOW_ALERT_DIALOG and a dialog type.
 * A static map from type to dialog, shared by every instance, records which dialogs are pending.
 * Pressing OK removes the type, dismisses the dialog and finishes the activity once nothing is
 * pending. On destroy, dialogs are dismissed but their types stay with null values, and onResume
 * or the next intent rebuilds them.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.belrito.android.R;

public class DialogActivity extends Activity {
    private static final String TAG = Log.getTagClient(DialogActivity.class);
    public static final String ACTION_SHOW_ALERT_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG";
    public static final String EXTRA_DIALOG_TYPE = "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE";
    public static final String EMERGENCY_DIALOG = "EMERGENCY_DIALOG";
    public static final String ANYWHERE_DIALOG = "ANYWHERE DIALOG";
    public static final String WELCOME_DIALOG = "WELCOME_DIALOG";
    /**
     * Static, so pending types outlive an activity instance; a null value means the type is
     * pending but has no dialog built for the current instance.
     */
    private static HashMap<String, ThemedAlertDialog> dialogs = new HashMap<>();

    /**
     * Also true for types whose dialog was cleared on destroy and not yet rebuilt.
     */
    public static boolean hasDialogs(){
        return !dialogs.isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "DialogActivity:onCreate");
        processIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "DialogActivity:onNewIntent");
        // Stores the new intent so later getIntent() calls return it instead of the one that
        // started the activity.
        setIntent(intent);
        processIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On resume, tracked dialogs that are not showing are shown again (or rebuilt for this
        // instance); with none tracked, the activity finishes.
        finishIfNeeded();
    }

    /**
     * The action is compared case-insensitively. A missing type or another action adds nothing;
     * pending dialogs are re-shown, or the activity finishes if none are pending.
     */
    private void processIntent(Intent intent) {
        String action = intent.getAction();
        if (ACTION_SHOW_ALERT_DIALOG.equalsIgnoreCase(action)) {
            String dialogType = intent.getStringExtra(EXTRA_DIALOG_TYPE);
            if(!TextUtils.isEmpty(dialogType)) {
                createAlertDialog(dialogType);
            } else {
                finishIfNeeded();
            }
       } else {
            finishIfNeeded();
        }
    }

    /**
     * Removing the type before finishIfNeeded stops the dismissed dialog from being shown again.
     */
    private void clean(String from, DialogInterface dialog) {
        dialogs.remove(from);
        dialog.dismiss();
        finishIfNeeded();
    }

    private void finishIfNeeded() {
        if (dialogs.isEmpty()) {
            finish();
        } else {
            // Loops over a copy of the keys because createAlertDialog writes into the map during
            // the loop.
            Set<String> keys = new HashSet<>(dialogs.keySet());
            Iterator iter = keys.iterator();
            boolean hasShownDialog = false;
            while (iter.hasNext()) {
                String lastKey = (String)iter.next();
                ThemedAlertDialog lastDialog = dialogs.get(lastKey);
                if(lastDialog == null) {
                    hasShownDialog = true;
                    createAlertDialog(lastKey);
                } else {
                    hasShownDialog = true;
                    if(!lastDialog.isShowing()) {
                        lastDialog.show();
                    }
                }
            }
            if(!hasShownDialog) {
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "DialogActivity:onDestroy");
        // Showing dialogs are dismissed; their types stay in the map without the dialog, so a
        // later instance rebuilds them.
        Collection<ThemedAlertDialog> dialogValues = dialogs.values();
        for (ThemedAlertDialog dialog : dialogValues) {
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        for (Map.Entry<String, ThemedAlertDialog> entry : dialogs.entrySet()) {
            entry.setValue(null);
        }
        super.onDestroy();
    }

    /**
     * Content is chosen by type; any other type still gets a dialog with only the OK button. The
     * new dialog replaces any earlier map entry for the same type.
     */
    private void createAlertDialog(final String dialogType) {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        if(dialogType.equals(ANYWHERE_DIALOG)) {

            String title;
            try {
                // The title is formatted with the feature name, and the unformatted string is used
                // if formatting throws.
                title = getString(R.string.broadworks_anywhere_reminder_title, getString(R.string.callsettings_broadworks_anywhere));
            } catch (Exception e) {
                title = getString(R.string.broadworks_anywhere_reminder_title);
            }
            String message;
            try {
                message = getString(R.string.broadworks_anywhere_reminder, getString(R.string.callsettings_broadworks_anywhere));
            } catch (Exception e) {
                message = getString(R.string.broadworks_anywhere_reminder);
            }

            builder.setTitle(title)
                    .setMessage(message);

        } else if(dialogType.equals(EMERGENCY_DIALOG)) {
            builder.setMessage(R.string.emergency_warning_text_short)
                    .setTitle(R.string.emergency_warning_title);
        } else if(dialogType.equals(WELCOME_DIALOG)) {
            builder.setMessage(R.string.welcome_text_short)
                    .setTitle(R.string.welcome_title);
        }
        // OK is the only exit that removes a type from the map.
        builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clean(dialogType, dialog);
            }
        });
        ThemedAlertDialog dialog = builder.build();
        dialog.show();
        dialogs.put(dialogType, dialog);
    }
}
