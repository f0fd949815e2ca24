/*
 * Declares six license-type name strings: a chat, an audio and a video variant for mobile, and the
 * same three for tablet. Interface fields are implicitly public static final constants.
 */
package com.belrito.android.xsilibrary.license;

public interface BroadTouchLicenseTypes
{
    String LICENSE_CHAT_MOBILE = "broadtouch business communicator mobile";
    String LICENSE_AUDIO_MOBILE = "broadtouch business communicator mobile - audio";
    String LICENSE_VIDEO_MOBILE = "broadtouch business communicator mobile - video";
    String LICENSE_CHAT_TABLET = "broadtouch business communicator tablet";
    String LICENSE_AUDIO_TABLET = "broadtouch business communicator tablet - audio";
    String LICENSE_VIDEO_TABLET = "broadtouch business communicator tablet - video";
}
