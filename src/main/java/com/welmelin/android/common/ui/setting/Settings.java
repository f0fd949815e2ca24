/*
 * Builds the main settings screen from the settings XML resource and prunes it in initView
 * according to login state, the configuration, a build-time flag and whether a help URL is stored.
 * Checkbox and language changes arrive in onPreferenceChange and are written straight to
 * UCSharedPreference; clicks on the call settings, help and troubleshooting entries start other
 * activities from onPreferenceTreeClick, and the video checkbox is saved there as well. A language
 * change reloads the application language, rebuilds the screen and sets languageChanged, which
 * onKeyDown turns into a RESULT_OK result when the user leaves with back. onStart re-reads the two
 * login checkboxes from storage each time the screen becomes visible.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.preference.ListPreference;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Activity for managing settings.
 */
public class Settings extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    private static final String TAG = Log.getTagClient(Settings.class);

    // preference keys
    private static final String CALL_SETTINGS_KEY = "call_settings";
    private static final String LANGUAGE = "language";
    private static final String SIGNIN_AUTOMATICALLY_KEY = "signin_automatically_checkbox";
    private static final String REMEMBER_PASSWORD_KEY = "remember_password_checkbox";
    private static final String VIDEOCALL_ENABLED_KEY = "video_call_enabled_checkbox";
    private static final String HELP_KEY = "help";

    private static final String TROUBLESHOOTING_KEY = "troubleshooting";

    public static String CREDENTIALS_CHANGED_RESULT = "CREDENTIALS_CHANGED_RESULT";
    public static int CREDENTIALS_NOT_CHANGED = 0;
    public static int CREDENTIALS_CHANGED = 1;

    public static String LANGUAGE_CHANGED_RESULT = "LANGUAGE_CHANGED_RESULT";
    public static int LANGUAGE_NOT_CHANGED = 0;
    public static int LANGUAGE_CHANGED = 1;
    /**
     * Moves to LANGUAGE_CHANGED on the first language change and is never reset, so one change
     * during the visit is enough for onKeyDown to return the result.
     */
    protected int languageChanged = LANGUAGE_NOT_CHANGED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    protected void onResume() {
        Log.detector(TAG, "onResume()#started");
        super.onResume();
        // Tells the application the visible activity changed; onStop sends the same notice when
        // the screen is left.
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        Log.detector(TAG, "onResume()#finished");
    }

    /**
     * Called when a hierarchy root Preference is clicked or when a leaf
     * Preference that doesn't have any subscreens and doesn't define an Intent
     * is clicked. In case of a leaf Preference with a defined Intent, that will
     * be launched by the preference framework, but preferenceTreeClick will
     * still be called before the preference is launched.
     * <p>
     * You may return true If you handle the preference click and want to do any
     * appropriate saving of preference states.
     *
     * @param preferenceScreen the PreferenceScreen object of the preference
     * @param preference The Preference object that was clicked
     * @return true only for the video call checkbox
     */
    @Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {

        Log.i(TAG, "onPreferenceTreeClick()#started");

        // The framework has already toggled the checkbox when this runs, so isChecked() gives the
        // new state.
        if (preference.getKey().equals(VIDEOCALL_ENABLED_KEY)) {
            CheckBoxPreference videoCheckbox = (CheckBoxPreference)preference;
            // Read before the flag is set below, so it tells whether a video choice was ever
            // saved. Example: the first time the user checks video it is false and the dialog
            // appears; later checks find it true and show nothing, and unchecking never shows it.
            boolean wasVideocallSettingSaved =
                    UCSharedPreference.isVideocallSettingSaved();
            UCSharedPreference.setVideocallEnabled(videoCheckbox.isChecked());
            UCSharedPreference.setVideocallSettingSaved(true);
            if (videoCheckbox.isChecked() &&
                    wasVideocallSettingSaved == false) {
                showVideoEnabledDialog();
            }
            // Returning true marks this click as handled, so the other branches below are never
            // reached for the video checkbox.
            return true;
        }

        if (preference.getKey().equals(CALL_SETTINGS_KEY)) {
            Intent intent = new Intent(this, CallSettingsActivity.class);
            startActivity(intent);
        } else if (preference.getKey().equals(HELP_KEY)) {
            // Reachable only when a help URL is stored, since initView removes this entry when it
            // is empty; the URL opens in whichever app handles ACTION_VIEW.
            Uri uri = Uri.parse(UCSharedPreference.getHelpUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else if (preference.getKey().equals(TROUBLESHOOTING_KEY)) {
            Intent intent = new Intent(this, TroubleshootingActivity.class);
            startActivity(intent);
        }

        Log.i(TAG, "onPreferenceTreeClick()#finished");

        // Returning false leaves the remaining handling of these clicks, including the launched
        // ones, to the framework.
        return false;
    }

    /**
     * Called when a Preference has been changed by the user. This is called
     * before the state of the Preference is about to be updated and before the
     * state is persisted.
     *
     * @param preference which preference was changed
     * @param newValue the new value that the Preference is being changed to
     */
    @Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
        Log.i(TAG, "onPreferenceChange()#started");

        if (preference == null) {
            Log.i(TAG, "onPreferenceChange()#preference=null");
        } else if (preference.getKey().equals(REMEMBER_PASSWORD_KEY)) {
            UCSharedPreference.setRememberPassword((Boolean)newValue);
            // Changing remember-password in either direction also clears sign-in automatically,
            // both in storage and on screen, so the user has to enable it again afterwards.
            UCSharedPreference.setSignInAutomatically(false); // reset to false
            Log.i(
                    TAG,
                    "onPreferenceChange()#Setting signInAutomatically=unchecked as password is not remembered");
            CheckBoxPreference signInAutomatically = (CheckBoxPreference)findPreference(SIGNIN_AUTOMATICALLY_KEY);
            // The sign-in entry is absent when initView removed it for a logged-out user, hence
            // the null check.
            if (signInAutomatically != null) {
                signInAutomatically.setChecked(false);
            } else {
                Log.i(TAG, "onPreferenceChange()#signInAutomatically=null");
            }
        } else if (preference.getKey().equals(SIGNIN_AUTOMATICALLY_KEY)) {
            UCSharedPreference.setSignInAutomatically((Boolean)newValue);
        } else if (preference.getKey().equals(LANGUAGE)) {
            Log.i(TAG, "onPreferenceChange()#started");
            // Recorded for onKeyDown, which reports the change to the caller when the user goes
            // back.
            languageChanged = LANGUAGE_CHANGED;

            String language = (String)newValue;
            Log.i(TAG, "new Language= " + language);
            UCSharedPreference.setLanguage(language);
            // The language is stored before the application updates it and before the rebuild, so
            // the rebuilt entries are read after the update.
            ClientCommonApplication.getInstance().updateLanguage();
            rebuildPreferences();
        } else if (preference.getKey().equals(VIDEOCALL_ENABLED_KEY)) {
            return true;
        }

        Log.i(TAG, "onPreferenceChange()#finished");

        // Returning true lets the framework store the new value as well.
        return true;
    }

    private void rebuildPreferences() {
        // Everything is removed first because initView adds the XML entries again; without this
        // each entry would appear twice. The title is then set again so it is read in the current
        // language.
        getPreferenceScreen().removeAll();
        setTitle(R.string.title_settings);
        initView();

    }

    private void initView() {
        Log.i(TAG, "initView()#started");

        addPreferencesFromResource(R.xml.settings);

        // get SHARE preference
        ListPreference languages = (ListPreference)findPreference(LANGUAGE);
        if (languages != null) {
            CharSequence[] seq = languages.getEntryValues();
            // A single entry value leaves nothing to choose, so the list is hidden instead of
            // shown.
            if ((seq != null) && (seq.length == 1)) {
                getPreferenceScreen().removePreference(languages);
            } else {
                languages.setOnPreferenceChangeListener(this);
                String value = UCSharedPreference.getLanguage();
                // Selects the entry whose value matches the stored language, and logs the value
                // and index for checking.
                int index = StringUtils.indexof(seq, value);
                languages.setValueIndex(index);
                Log.i(TAG, "Language= " + value + ";value=" + languages.getValue() + ";index=" + index);
            }
        }

        CheckBoxPreference rememberPassword =
                (CheckBoxPreference)findPreference(REMEMBER_PASSWORD_KEY);

        if (rememberPassword != null) {
            // Both login checkboxes are offered only while logged in; otherwise they are taken off
            // the screen, and getPrefs then finds null for them.
            if (ClientCommonApplication.getInstance().isLoggedIn()) {
                rememberPassword.setOnPreferenceChangeListener(this);
            } else {
                getPreferenceScreen().removePreference(rememberPassword);
            }
        } else {
            Log.i(TAG, "initView()#rememberPassword=null");
        }

        CheckBoxPreference signInAutomatically =
                (CheckBoxPreference)findPreference(SIGNIN_AUTOMATICALLY_KEY);

        if (signInAutomatically != null) {
            if (ClientCommonApplication.getInstance().isLoggedIn()) {
                signInAutomatically.setOnPreferenceChangeListener(this);
            } else {
                getPreferenceScreen().removePreference(signInAutomatically);
            }
        } else {
            Log.i(TAG, "initView()#signInAutomatically=null");
        }

        CheckBoxPreference videoCheckbox = (CheckBoxPreference)findPreference(
                VIDEOCALL_ENABLED_KEY);

        // The video checkbox is removed when the user is logged out, when the video setting is
        // disabled, on a build without the white-list flag, or when the device is in the white
        // list; it stays only for a logged-in user on a white-list build whose device is not
        // listed.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            getPreferenceScreen().removePreference(videoCheckbox);
        } else if (UCSharedPreference.isVideoSettingEnabled()) {
            // The stored value is applied before the white-list decision, so a checkbox that stays
            // shows the saved choice.
            videoCheckbox.setChecked(UCSharedPreference.isVideocallEnabled());

            if (UCBuildTimeProperties.IS_VIDEO_WHITE_LIST_ENABLED) {
                if (ClientCommonApplication.getInstance()
                        .isDeviceInVideoWhiteList()) {
                    getPreferenceScreen().removePreference(videoCheckbox);
                } else {
                    // Added back only when absent from the screen, so the entry is never listed
                    // twice.
                    if (getPreferenceScreen()
                            .findPreference(VIDEOCALL_ENABLED_KEY) == null) {
                        getPreferenceScreen().addPreference(videoCheckbox);
                    }
                    videoCheckbox.setOnPreferenceChangeListener(this);
                }
            } else {
                getPreferenceScreen().removePreference(videoCheckbox);
            }
        } else {
            getPreferenceScreen().removePreference(videoCheckbox);
        }

        String helpUrl = UCSharedPreference.getHelpUrl();
        // If there is no URL to help, don't show this preference
        if (TextUtils.isEmpty(helpUrl)) {
            Preference description = findPreference(HELP_KEY);
            getPreferenceScreen().removePreference(description);
        }

        // Call settings needs a logged-in user and at least one related feature shown by the
        // configuration.
        if (!ClientCommonApplication.getInstance().isLoggedIn()
                || !shouldShowCallSettings()) {
            Preference description = findPreference(CALL_SETTINGS_KEY);
            getPreferenceScreen().removePreference(description);
        }

        Log.i(TAG, "initView()#finished");
    }

    private boolean shouldShowCallSettings() {
        UCConfiguration config = ClientCommonApplication.getInstance()
                .getUCConfiguration();

        // True as soon as any one of these configuration flags is set; only when all are false is
        // the call settings entry hidden.
        return (config.isBroadworksAnywhereShown()
                || config.isBroadworksMobilityShown()
                || config.isDefaultCallTypeShown()
                || config.isRemoteOfficeShown()
                || config.isCallForwardingAlwaysShown()
                || config.isCallForwardingBusyShown()
                || config.isCallForwardingNotReachableShown()
                || config.isCallForwardingNoAnswerShown()
                || config.isCallingLineIdDeliveryBlockingShown()
                || config.isDoNotDisturbShown()
                || config.isSimultaneousRingPersonalShown()
                || config.isConnectedLineIdentificationPresentationShown()
                || config.isConnectedLineIdentificationRestrictionShown()
                || config.isMyRoomEnabled());
    }

    /**
     * Called from every onStart, so the two checkboxes reflect the stored values even if storage
     * changed while this screen was hidden.
     */
    private void getPrefs() {
        Log.i(TAG, "getPrefs()#started");

        CheckBoxPreference rememberPassword =
                (CheckBoxPreference)findPreference(REMEMBER_PASSWORD_KEY);
        // Null when initView removed the entry for a logged-out user.
        if (rememberPassword != null) {
            rememberPassword
                    .setChecked(UCSharedPreference.shouldRememberPassword());
        }

        CheckBoxPreference signInAutomatically =
                (CheckBoxPreference)findPreference(SIGNIN_AUTOMATICALLY_KEY);

        if (signInAutomatically != null) {
            signInAutomatically
                    .setChecked(UCSharedPreference.shouldSignInAutomatically());
        }

        Log.i(TAG, "getPrefs()#finished");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e(TAG, "locale=" + newConfig.locale);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getPrefs();
    }

    @Override
    protected void onStop() {
        // The notice is sent before the base onStop runs, pairing with the one in onResume.
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        super.onStop();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bValue = false;
        Log.v("TestLangActivity", "onKeyDown");
        // Only the first back event counts; repeats from a held key fall through to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // Without a language change, back is left to the base class.
            if (languageChanged == LANGUAGE_CHANGED) {
                Log.v("TestLangActivity", "languageChanged == LANGUAGE_CHANGED");
                Intent resultIntent =  new Intent();
                // The extra is keyed by LANGUAGE_CHANGED_RESULT; the result is set before finish()
                // so the caller receives it, and returning true consumes the key.
                resultIntent.putExtra(LANGUAGE_CHANGED_RESULT, "SOMENONESENSE");
                this.setResult(Activity.RESULT_OK, resultIntent);
                finish();
                return true;
            }
        }
        bValue = super.onKeyDown(keyCode, event);
        return bValue;
    }

    private void showVideoEnabledDialog() {
        // Shown from onPreferenceTreeClick only the first time video is enabled; the OK button has
        // no action attached.
        new ThemedAlertDialog.Builder(this)
                .setTitle(R.string.pre_video_call_enabled)
                .setMessage(R.string.pre_video_call_prompt)
                .setPositiveButton(R.string.ok, null)
                .build().show();
    }
}
