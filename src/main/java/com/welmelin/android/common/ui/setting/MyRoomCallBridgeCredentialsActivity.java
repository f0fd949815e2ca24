/*
 * Lets the user view and, unless the configuration auto-detects the My Room conference, edit the
 * dial number, conference id, moderator PIN and security PIN of the My Room bridge. onStart fills
 * each EditTextPreference's text and summary from the room data held by the application's
 * MyRoomDataManager, once per activity instance, and onPreferenceChange copies each accepted edit
 * into the summary. On back, onBackPressed compares the summaries with the stored room data and,
 * if any differ, sends all four values through updateMyRoomBridgeData. The summaries therefore
 * carry the edits, and onCreate has to find the four preferences before onStart touches them.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;

import com.belrito.android.common.preference.EditTextPreference;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class MyRoomCallBridgeCredentialsActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    // preference keys
    private static final String CONF_KEY = "conf_id";
    /**
     * These keys have to match the keys in the my_room_bridge_settings XML, otherwise
     * findPreference returns null and the later calls on these fields fail.
     */
    private static final String MOD_PIN__KEY = "moderator_pin";
    private static final String SEC_PIN__KEY = "security_pin";
    private static final String DIAL_KEY = "dial";

    private EditTextPreference confIdPreference;
    private EditTextPreference modPinPreference;
    private EditTextPreference secPinPreference;
    private EditTextPreference dialPreference;

    // set once the fields have been filled from the room data, so later starts keep edits
    private boolean fieldsLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.my_room_bridge_settings);
        dialPreference = (EditTextPreference)findPreference(DIAL_KEY);
        confIdPreference = (EditTextPreference)findPreference(CONF_KEY);
        modPinPreference = (EditTextPreference)findPreference(MOD_PIN__KEY);
        secPinPreference = (EditTextPreference)findPreference(SEC_PIN__KEY);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a configuration change between visits switches the screen
        // between locked and editable.
        boolean isAutoProvisioned = ClientCommonApplication.getInstance()
                .getUCConfiguration()
                .shouldAutodetectMyRoomConference();

        // auto-provisioned data can't be edited; otherwise listen for changes
        if (isAutoProvisioned) {
            dialPreference.setEnabled(false);
            confIdPreference.setEnabled(false);
            modPinPreference.setEnabled(false);
            secPinPreference.setEnabled(false);
        } else {
            // Without these listeners the summaries would not follow edits and onBackPressed would
            // see no change to save.
            dialPreference.setOnPreferenceChangeListener(this);
            confIdPreference.setOnPreferenceChangeListener(this);
            modPinPreference.setOnPreferenceChangeListener(this);
            secPinPreference.setOnPreferenceChangeListener(this);
        }

        // update screen
        MeetMeConferenceRoomData room = ClientCommonApplication.getInstance()
                .getMyRoomDataManager()
                .getMyRoomBridgeData();

        // With no room data, or once the fields were filled, the fields keep the text they
        // already had.
        if (room != null && !fieldsLoaded) {
            fieldsLoaded = true;
            String dialNumber = "";
            // The bridge extension is preferred; its full number is used only when the extension
            // is empty, and a missing bridge leaves the dial field blank. onBackPressed derives
            // its baseline the same way, so an untouched field compares equal.
            if (room.getBridge() != null) {
                dialNumber = room.getBridge().getExtension();
                if (TextUtils.isEmpty(dialNumber)) {
                    dialNumber = room.getBridge().getNumber();
                }
            }

            // Both are set: the text seeds the edit dialog and the summary is the value
            // onBackPressed compares against the stored data.
            dialPreference.setSummary(dialNumber);
            dialPreference.setText(dialNumber);

            confIdPreference.setSummary(room.getConferenceId());
            confIdPreference.setText(room.getConferenceId());

            modPinPreference.setSummary(room.getModeratorPin());
            modPinPreference.setText(room.getModeratorPin());

            secPinPreference.setSummary(room.getSecurityPin());
            secPinPreference.setText(room.getSecurityPin());
        }
    }

    @Override
    public void onBackPressed() {
        boolean isAutoProvisioned = ClientCommonApplication.getInstance()
                .getUCConfiguration()
                .shouldAutodetectMyRoomConference();

        // A locked, auto-provisioned screen is never written back.
        if (!isAutoProvisioned) {
            MeetMeConferenceRoomData room = ClientCommonApplication
                    .getInstance()
                    .getMyRoomDataManager()
                    .getMyRoomBridgeData();

            String dialNumber = "";
            String confId = "";
            String modPin = "";
            String secPin = "";

            // These stored values are the baseline; with no room data every baseline stays empty,
            // so any non-empty summary counts as an edit.
            if (room != null) {
                if (room.getBridge() != null) {
                    dialNumber = room.getBridge().getExtension();
                    if (TextUtils.isEmpty(dialNumber)) {
                        dialNumber = room.getBridge().getNumber();
                    }
                }

                confId = room.getConferenceId();
                modPin = room.getModeratorPin();
                secPin = room.getSecurityPin();
            }

            boolean hasChange = false;

            // Each field takes the summary only when it differs, and unchanged fields keep the
            // stored value, so the update always receives a complete set. Example: stored PINs
            // 1234 and 9999, moderator summary edited to 5678: only modPin changes, hasChange
            // becomes true and the update gets 5678 alongside 9999 and the stored number and id.
            if (isEdited(dialPreference.getSummary(), dialNumber)) {
                dialNumber = (String)dialPreference.getSummary();
                hasChange = true;
            }

            if (isEdited(confIdPreference.getSummary(), confId)) {
                confId = (String)confIdPreference.getSummary();
                hasChange = true;
            }

            if (isEdited(modPinPreference.getSummary(), modPin)) {
                modPin = (String)modPinPreference.getSummary();
                hasChange = true;
            }

            if (isEdited(secPinPreference.getSummary(), secPin)) {
                secPin = (String)secPinPreference.getSummary();
                hasChange = true;
            }

            // Nothing is written when every summary matches, so opening and leaving the screen
            // without edits causes no update.
            if (hasChange) {
                ClientCommonApplication.getInstance()
                        .getMyRoomDataManager()
                        .updateMyRoomBridgeData(dialNumber, confId, modPin,
                                secPin);
            }
        }

        super.onBackPressed();
    }

    /**
     * Called when a Preference has been changed by the user. This is called
     * before the state of the Preference is about to be updated and before the
     * state is persisted.
     *
     * @param preference the preference that has changed
     * @param newValue the new value that the Preference is being changed to
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The summary is set before returning true, which lets the new value be stored, so the
        // summary always shows the latest accepted edit.
        preference.setSummary((CharSequence)newValue);
        return true;
    }

    // A null summary was never filled or edited, so it counts as unchanged.
    private static boolean isEdited(CharSequence summary, String value) {
        // Example: an empty summary against a null stored id compares equal once the null becomes
        // "", so it is not edited; a summary of 42 against a stored 41 is edited.
        return summary != null && !TextUtils.equals(summary, value == null ? "" : value);
    }
}
