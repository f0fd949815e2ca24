/*
 * Reads and writes app settings in the default SharedPreferences through static getters and
 * setters, each bound to one key constant and to the default returned while that key is unset.
 * Every access goes through prefs(ctx), which picks the given context, else the application
 * instance, and caches it in a static field so later calls without a context reuse it. Setters use
 * apply(), which updates the in-memory values at once and writes to disk in the background, so a
 * getter called right after a setter already sees the new value. The Context-taking media getters
 * read video values from preferences but take codec lists from the application's UCConfiguration.
 */
package com.belrito.android.common.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.belrito.common.application.ClientCommonApplication;

import java.util.List;
import java.util.Locale;

/**
 * Static access to the values kept in the default shared preferences. Keys shared with the
 * settings screen are the keys of its preferences.
 */
public final class UCSharedPreference {

    /**
     * These strings are the names stored on disk; renaming one makes values already saved under
     * the old name unreachable.
     */
    private static final String LAST_LOGGED_IN_USER = "last_logged_in_user";
    private static final String LAST_LOGGED_IN_PASSWORD = "last_logged_in_password";
    private static final String SERVER_URL = "server_url";
    private static final String XSI_ACTIONS_PATH = "xsi_actions_path";
    private static final String REMEMBER_PASSWORD = "remember_password_checkbox";
    private static final String SIGN_IN_AUTOMATICALLY = "signin_automatically_checkbox";
    private static final String LANGUAGE = "language";
    private static final String LOGGING = "logging_enabled";
    private static final String LOG_WRITING = "log_writing_enabled";
    private static final String CALL_QUALITY_INFO = "call_quality_info_enabled";
    private static final String VIDEO_SETTING = "video_setting_enabled";
    private static final String VIDEOCALL_ENABLED = "video_call_enabled_checkbox";
    private static final String VIDEOCALL_SETTING_SAVED = "video_call_setting_saved";
    private static final String HELP_URL = "help_url";
    private static final String SHOW_ANYWHERE_REMINDER = "show_anywhere_reminder";
    private static final String SHOW_WELCOME_DIALOG = "show_welcome_dialog";
    private static final String SHOW_CONFIRMATION_DIALOG = "show_confirmation_dialog";
    private static final String LAST_DIALED_NUMBER = "last_dialed_number";
    private static final String OUTGOING_CALL_OPTION = "outgoing_call_option";
    private static final String OWN_PHONE_NUMBER = "own_phone_number";
    private static final String CONFIG_RESOLUTION = "config_resolution";
    private static final String CONFIG_BITRATE = "config_bitrate";
    private static final String CONFIG_FPS = "config_frames_per_second";
    private static final String CONFIG_ROTATION = "config_rotation";
    private static final String CONFIG_ARS = "config_ars";
    private static final String CONFIG_SYNC = "config_sync";

    /**
     * Last non-null context seen by prefs(ctx); shared by all static calls, so one call made with
     * a context lets later context-free calls work.
     */
    private static Context context;

    private UCSharedPreference() {
    }

    /** Uses the context given, else the running application, else the context last used. */
    private static SharedPreferences prefs(Context ctx) {
        // A context passed in wins over the application instance, and either one replaces the
        // cached context.
        Context c = ctx != null ? ctx : ClientCommonApplication.getInstance();
        if (c != null) {
            context = c;
        }
        // If neither a context nor the application instance has ever been available, the cached
        // field is still null at this point.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Used by all the private helpers, so they depend on the application instance or a context
     * cached by an earlier call.
     */
    private static SharedPreferences prefs() {
        return prefs(null);
    }

    private static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    private static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    /**
     * Each put opens its own editor, so two setters called in a row are two separate apply()
     * operations.
     */
    private static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private static void put(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getBuildTimeXsiURL() {
        return UCBuildTimeProperties.XSI_URL;
    }

    /** The entered server URL, else the built-in one. */
    public static String getServerUrl() {
        // The build-time URL is used only while nothing is stored; a stored empty string is
        // returned as empty, not replaced by the default.
        return getString(SERVER_URL, getBuildTimeXsiURL());
    }

    public static void setServerUrl(String url) {
        put(SERVER_URL, url);
    }

    /** Empty means the default actions path. */
    public static String getXsiActionsPath() {
        return getString(XSI_ACTIONS_PATH, "");
    }

    public static void setXsiActionsPath(String path) {
        put(XSI_ACTIONS_PATH, path);
    }

    public static String getLastLoggedInUser() {
        return getString(LAST_LOGGED_IN_USER, "");
    }

    public static void setLastLoggedInUser(String user) {
        put(LAST_LOGGED_IN_USER, user);
    }

    public static String getLastLoggedInPassword() {
        return getString(LAST_LOGGED_IN_PASSWORD, "");
    }

    public static void setLastLoggedInPassword(String password) {
        put(LAST_LOGGED_IN_PASSWORD, password);
    }

    public static boolean shouldRememberPassword() {
        return getBoolean(REMEMBER_PASSWORD, false);
    }

    public static void setRememberPassword(boolean remember) {
        put(REMEMBER_PASSWORD, remember);
    }

    public static boolean shouldSignInAutomatically() {
        return getBoolean(SIGN_IN_AUTOMATICALLY, false);
    }

    public static void setSignInAutomatically(boolean auto) {
        put(SIGN_IN_AUTOMATICALLY, auto);
    }

    public static String getLanguage() {
        // Until a language is stored, the default follows the device locale on every call, e.g.
        // "en" on an English device.
        return getString(LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static void setLanguage(String language) {
        put(LANGUAGE, language);
    }

    public static boolean isLoggingEnabled() {
        return getBoolean(LOGGING, false);
    }

    public static void setLoggingEnabled(boolean enabled) {
        put(LOGGING, enabled);
    }

    public static boolean isLogWritingEnabled() {
        return getBoolean(LOG_WRITING, false);
    }

    public static void setLogWritingEnabled(boolean enabled) {
        put(LOG_WRITING, enabled);
    }

    public static boolean isCallQualityInfoEnabled() {
        return getBoolean(CALL_QUALITY_INFO, false);
    }

    public static void setCallQualityInfoEnabled(boolean enabled) {
        put(CALL_QUALITY_INFO, enabled);
    }

    /** Whether the settings screen offers the video call checkbox. */
    public static boolean isVideoSettingEnabled() {
        return getBoolean(VIDEO_SETTING, false);
    }

    public static void setVideoSetting(boolean enabled) {
        put(VIDEO_SETTING, enabled);
    }

    public static boolean isVideocallEnabled() {
        return getBoolean(VIDEOCALL_ENABLED, false);
    }

    public static void setVideocallEnabled(boolean enabled) {
        put(VIDEOCALL_ENABLED, enabled);
    }

    /** Whether the user has chosen the video call setting. */
    public static boolean isVideocallSettingSaved() {
        return getBoolean(VIDEOCALL_SETTING_SAVED, false);
    }

    public static void setVideocallSettingSaved(boolean saved) {
        put(VIDEOCALL_SETTING_SAVED, saved);
    }

    public static String getHelpUrl() {
        return getString(HELP_URL, "");
    }

    public static void setHelpUrl(String url) {
        put(HELP_URL, url);
    }

    public static boolean shouldShowAnywhereReminder() {
        // Defaults to true, so the reminder shows until it is explicitly set to false.
        return getBoolean(SHOW_ANYWHERE_REMINDER, true);
    }

    public static void setShowAnywhereReminder(boolean show) {
        put(SHOW_ANYWHERE_REMINDER, show);
    }

    public static boolean shouldShowWelcomeDialog() {
        return getBoolean(SHOW_WELCOME_DIALOG, true);
    }

    public static void setShowWelcomeDialog(boolean show) {
        put(SHOW_WELCOME_DIALOG, show);
    }

    /** The login confirmation is asked until the user has accepted it once. */
    public static boolean shouldShowConfirmationDialog() {
        // Reads the same key that acceptOneTimeEmergencyDialog writes, even though the two method
        // names differ.
        return getBoolean(SHOW_CONFIRMATION_DIALOG, true);
    }

    /**
     * Writes false under the confirmation key, so shouldShowConfirmationDialog returns false from
     * then on unless the key is changed again.
     */
    public static void acceptOneTimeEmergencyDialog() {
        put(SHOW_CONFIRMATION_DIALOG, false);
    }

    public static String getLastDialedNumber() {
        return getString(LAST_DIALED_NUMBER, "");
    }

    public static void setLastDialedNumber(String number) {
        put(LAST_DIALED_NUMBER, number);
    }

    /** -1 when no option has been chosen. */
    public static int getOutgoingCallOption() {
        // Read with getInt directly because the helpers only handle strings and booleans; a value
        // stored under this key with another type makes getInt throw ClassCastException.
        return prefs().getInt(OUTGOING_CALL_OPTION, -1);
    }

    public static void setOutgoingCallOption(int option) {
        prefs().edit().putInt(OUTGOING_CALL_OPTION, option).apply();
    }

    public static String getOwnPhoneNumber() {
        return getString(OWN_PHONE_NUMBER, "");
    }

    public static void setOwnPhoneNumber(String number) {
        put(OWN_PHONE_NUMBER, number);
    }

    // Media settings given to the SIP stack at login. The codecs are the configuration's lists.

    public static String getConfigEnabledAudioCodecs(Context ctx) {
        // Called only to cache ctx; the returned preferences are ignored, because the codec list
        // comes from the configuration, not from preferences.
        prefs(ctx);
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        // A missing configuration yields an empty string rather than null.
        return join(config == null ? null : config.getAudioCodecsArray());
    }

    public static String getConfigEnabledVideoCodecs(Context ctx) {
        prefs(ctx);
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        return join(config == null ? null : config.getVideoCodecsArray());
    }

    public static String getConfigResolution(Context ctx) {
        // Video values are kept as strings, so callers parse them; reading a key that was stored
        // with another type throws ClassCastException.
        return prefs(ctx).getString(CONFIG_RESOLUTION, "352x288");
    }

    public static String getConfigBitrate(Context ctx) {
        return prefs(ctx).getString(CONFIG_BITRATE, "384");
    }

    public static String getConfigFramesPerSecond(Context ctx) {
        return prefs(ctx).getString(CONFIG_FPS, "15");
    }

    public static boolean getConfigRotation(Context ctx) {
        return prefs(ctx).getBoolean(CONFIG_ROTATION, true);
    }

    public static boolean getConfigArs(Context ctx) {
        return prefs(ctx).getBoolean(CONFIG_ARS, true);
    }

    public static boolean getConfigSync(Context ctx) {
        return prefs(ctx).getBoolean(CONFIG_SYNC, true);
    }

    /**
     * Joins with commas and no spaces; a null or empty list gives "", and ["a", "b"] gives "a,b".
     */
    private static String join(List<String> list) {
        StringBuilder sb = new StringBuilder();
        if (list != null) {
            for (String s : list) {
                // The check tests the built length rather than the index, so an empty first
                // element adds no comma: ["", "b"] gives "b".
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(s);
            }
        }
        return sb.toString();
    }
}
