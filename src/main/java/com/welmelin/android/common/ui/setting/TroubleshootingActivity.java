/*
 * Troubleshooting settings screen that switches diagnostic logging and writing logs to file, mails
 * the log archive, and deletes logs. The stored flags in UCSharedPreference are the source of
 * truth: initView and onStart copy them into the checkboxes and into the Log class.
 * onPreferenceChange writes user changes back to the stored flags and passes them to the native
 * library through the TPJniManager. Logging and log writing are linked: toggling logging always
 * turns writing off, and writing is applied only while logging is on.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.ApplicationVersion;
import com.belrito.android.utils.Log;

import java.io.FileNotFoundException;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Registers itself as the change listener of both logging checkboxes; the other preference clicks
 * are handled in onPreferenceTreeClick.
 */
public class TroubleshootingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    private static final String TAG = Log.getTagClient(TroubleshootingActivity.class);

    private static final String LOGS_ENABLED_KEY = "logs_enabled_checkbox";

    private static final String LOGS_WRITING_ENABLED_KEY = "logs_writing_enabled_checkbox";

    private static final String LOGS_EMAIL_LOGS_KEY = "email_logs";

    private static final String LOGS_DELETE_LOGS_KEY = "delete_logs";

    private static final String CALL_QUALITY_INFO_ENABLED_KEY = "call_quality_info_enabled_checkbox";

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    /**
     * Initializes the view.
     */
    private void initView() {
        // Loads the preference layout and applies both stored flags to the logger straight away,
        // before any change can arrive through onPreferenceChange.
        addPreferencesFromResource(R.xml.troubleshooting_settings);

        CheckBoxPreference enableLogging = (CheckBoxPreference) findPreference(LOGS_ENABLED_KEY);
        boolean isEnabled = UCSharedPreference.isLoggingEnabled();
        if (isEnabled) {
            Log.enableLogging();
        } else {
            Log.disableLogging();
        }
        enableLogging.setChecked(isEnabled);
        enableLogging.setOnPreferenceChangeListener(this);

        CheckBoxPreference enableLogWriting = (CheckBoxPreference) findPreference(LOGS_WRITING_ENABLED_KEY);
        boolean isWritingEnabled = UCSharedPreference.isLogWritingEnabled();
        enableLogWriting.setChecked(isWritingEnabled);
        if (isWritingEnabled) {
            Log.enableWriteToFile();
        } else {
            Log.disableWriteToFile();
        }
        enableLogWriting.setOnPreferenceChangeListener(this);
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        Log.detector(TAG, "onResume()#started");
        super.onResume();
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        Log.detector(TAG, "onResume()#finished");
    }

    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        super.onStart();
        // Bring the checkboxes and the logger state in line with the stored preferences
        CheckBoxPreference enableLogging = (CheckBoxPreference) findPreference(LOGS_ENABLED_KEY);
        boolean isEnabled = UCSharedPreference.isLoggingEnabled();
        enableLogging.setChecked(isEnabled);
        if (isEnabled) {
            Log.enableLogging();

                // Writing to file is applied only when logging is on; in the else branch both are
                // forced off, whatever the stored writing flag says.
                CheckBoxPreference enableLogWriting = (CheckBoxPreference) findPreference(LOGS_WRITING_ENABLED_KEY);
                boolean isWritingEnabled = UCSharedPreference.isLogWritingEnabled();
                enableLogWriting.setChecked(isWritingEnabled);
                if (isWritingEnabled) {
                    Log.enableWriteToFile();
                } else {
                    Log.disableWriteToFile();
                }
        } else {
            Log.disableLogging();
            Log.disableWriteToFile();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        super.onStop();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();
        if (LOGS_ENABLED_KEY.equals(key)) {
            boolean isEnabled = (Boolean) newValue;
            UCSharedPreference.setLoggingEnabled(isEnabled);
            // Logs writing is reset whenever logging is toggled
            UCSharedPreference.setLogWritingEnabled(false);
            if (isEnabled) {
                Log.enableLogging();

            } else {
                Log.disableLogging();
            }

            // Uncheck the logs writing control
            CheckBoxPreference writeLogs = (CheckBoxPreference) findPreference(LOGS_WRITING_ENABLED_KEY);
            // Guarded against a null lookup; the same lookups in initView and onStart are not
            // guarded.
            if (writeLogs != null) {
                writeLogs.setChecked(false);
            }
            Log.disableWriteToFile();
        } else if (LOGS_WRITING_ENABLED_KEY.equals(key)) {
            boolean isEnabled = (Boolean) newValue;
            UCSharedPreference.setLogWritingEnabled(isEnabled);
            if (isEnabled) {
                Log.enableWriteToFile();
            } else {
                Log.disableWriteToFile();
            }

            // Only the writing checkbox changes the native spirit-log switch here; the logging
            // checkbox does not.
            ClientCommonApplication.getInstance().getTPJniManager().setSpiritLog(isEnabled);
        }

        // Pass the logging settings on to the native phone library
        if (UCSharedPreference.isLoggingEnabled()) {
            // For example, logging on with writing on sends (true, true), while logging off sends
            // (false, false) whatever the stored writing flag holds.
            ClientCommonApplication.getInstance().getTPJniManager()
            .setLoggingInfo(true, UCSharedPreference.isLogWritingEnabled());
        } else {
            ClientCommonApplication.getInstance().getTPJniManager().setLoggingInfo(false, false);
        }

        // Returning true lets the checkbox keep the new value the user chose.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean result = true;
        String key = preference.getKey();
        // Sends the zipped log archive through any app that handles ACTION_SEND. The recipient is
        // filled in only when a troubleshooting address is configured at build time.
        if (LOGS_EMAIL_LOGS_KEY.equals(key)) {
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("application/zip");
                if (!TextUtils.isEmpty(UCBuildTimeProperties.TROUBLESHOOTING_EMAIL)) {
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{UCBuildTimeProperties.TROUBLESHOOTING_EMAIL});
                }

                String subject;
                try {
                    // The subject is formatted with the app name, the device model and Android
                    // release, and the app version. If this throws, the plain subject text is used
                    // instead.
                    subject = getString(R.string.log_report_email_subject, getString(R.string.app_name), Build.MODEL + " " + Build.VERSION.RELEASE, ApplicationVersion.getApplicationVersion(this));
                } catch (Exception ex) {
                    subject = getString(R.string.log_report_email_subject);
                }

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.log_report_email_body));
                emailIntent.putExtra(Intent.EXTRA_STREAM, Log.getLogsArchiveUri());
                // Let the user pick the mail application
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_mail_chooser_text)));
            } catch (FileNotFoundException ex) {
                // A FileNotFoundException while building the intent shows a no-log-file message,
                // and no chooser is opened.
                Toast.makeText(this, R.string.no_log_file, Toast.LENGTH_SHORT).show();
            }

        } else if (LOGS_DELETE_LOGS_KEY.equals(key)) {
            Log.deleteAllLogs();
            Toast.makeText(this, R.string.logs_deleted, Toast.LENGTH_SHORT).show();
            if (UCSharedPreference.isLoggingEnabled()) {
                // When logging is on, the native spirit log is switched off and then on again
                // after the files have been deleted.
                ClientCommonApplication.getInstance().getTPJniManager().setSpiritLog(false);
                ClientCommonApplication.getInstance().getTPJniManager().setSpiritLog(true);
            }
        } else {
            if (preference.getKey().equals(CALL_QUALITY_INFO_ENABLED_KEY)) {
                CheckBoxPreference callQualityCheckbox = (CheckBoxPreference) preference;
                UCSharedPreference.setCallQualityInfoEnabled(callQualityCheckbox.isChecked());
            }
            // Returning false for any other preference leaves its click to the default handling;
            // the call-quality checkbox only has its current state copied to the stored preference
            // first.
            result = false;
        }
        return result;
    }
}
