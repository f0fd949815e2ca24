package com.belrito.android.common.configuration;

/**
 * Values fixed when the client is built.
 */
public final class UCBuildTimeProperties {

    /** Accept any HTTPS certificate (XSI and config downloads). */
    public static final boolean ARE_ALL_HTTP_CERTIFICATES_ALLOWED = false;

    /** Offer the video setting only on devices outside the video white list. */
    public static final boolean IS_VIDEO_WHITE_LIST_ENABLED = false;

    /** Keep crash reports on the device. */
    public static final boolean SAVE_CRASHES_LOCALLY = true;

    public static final boolean SHOULD_PREVENT_RUNNING_ON_ROOTED_DEVICE = false;

    /** Recipient of log reports; empty lets the user choose one. */
    public static final String TROUBLESHOOTING_EMAIL = "";

    /** XSI server URL built in; empty means the user enters it on the server URL login tab. */
    public static final String XSI_URL = "";

    private UCBuildTimeProperties() {
    }
}
