package com.belrito.android.xmpp;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

/**
 * 
 * This class provides functionality relating to a geographic location sent by a
 * third party
 */
public class GeoLocation
{

    private String                              customText;
    private String                              region;
    private String                              country;
    private String                              locality;
    private String                              timezone;

    private String                              displayString;

    public static final String                  GEOLOCATION_NAMESPACE = "jabber:client";
    public static final String                  GEOLOCATION_NAME      = "geoloc";
    public static final String                  GEOLOCATION_REGION    = "region";
    public static final String                  GEOLOCATION_COUNTRY   = "country";
    public static final String                  GEOLOCATION_LOCALITY  = "locality";
    public static final String                  GEOLOCATION_TIMEZONE  = "timezone";
    public static final String                  GEOLOCATION_CUSTOM_TEXT = "locationtext";

    /**
     * The constructor stores all values that would be required for displaying
     * the geographic location and builds the display string from them.
     * 
     * @param location the packet extension containing the geographic extension
     */
    public GeoLocation(DefaultPacketExtension location)
    {
        region = location.getValue(GEOLOCATION_REGION);
        locality = location.getValue(GEOLOCATION_LOCALITY);
        timezone = location.getValue(GEOLOCATION_TIMEZONE);
        country = location.getValue(GEOLOCATION_COUNTRY);
        customText = location.getValue(GEOLOCATION_CUSTOM_TEXT);
        // The display string is built once, here, so the local time it contains is the time this
        // object was created and is not refreshed later.
        displayString = generateDisplayString();
    }

    /**
     * Joins the non-empty parts in the order custom text, country, region, locality, local time,
     * separated by ", ". For example, with no custom text, country "France", locality "Paris" and
     * timezone "+01:00", the result is "France, Paris, 03:15 PM".
     */
    private String generateDisplayString()
    {
        StringBuffer buffer = new StringBuffer();
        boolean addComma = false;
        if (!TextUtils.isEmpty(customText))
        {
            buffer.append(customText);
            addComma = true;
        }

        addComma = appendLocationField(buffer, country, addComma);
        addComma = appendLocationField(buffer, region, addComma);
        addComma = appendLocationField(buffer, locality, addComma);

        if (!TextUtils.isEmpty(timezone))
        {
            if (addComma)
            {
                buffer.append(", ");
            }
            // "hh" is the 12-hour clock, so the "a" AM/PM marker is what keeps the time
            // unambiguous.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            // The timezone value is appended to "GMT", so it must be an offset such as "+05:30".
            // TimeZone.getTimeZone falls back to GMT for an ID it cannot parse, so a malformed
            // offset shows GMT time without any error.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT".concat(timezone)));

            buffer.append(sdf.format(new Date()));
        }

        return buffer.toString();
    }

    /**
     * Appends the field only when it is neither null nor empty, with ", " in front if something
     * was already written. Returns whether anything has been written so far, and callers pass that
     * flag on to the next call.
     */
    private boolean appendLocationField(StringBuffer buffer, String locField, boolean addComma)
    {
        if (!TextUtils.isEmpty(locField))
        {
            if (addComma)
            {
                buffer.append(", ");
            }
            buffer.append(locField);
            addComma = true;
        }
        return addComma;
    }

    /**
     * Generates a packet extension from the GeoLocation object
     * 
     * @return the DefaultPacketExtension for the GeoLocation object
     */
    public DefaultPacketExtension toPacketExtension()
    {
        DefaultPacketExtension packetExtension = new DefaultPacketExtension(GEOLOCATION_NAME,
                GEOLOCATION_NAMESPACE);

        // Add values to the extension, if they exist. If they don't exist, the
        // value parameter remains null, hence the null check is not required.

        packetExtension.setValue(GEOLOCATION_LOCALITY, locality);
        packetExtension.setValue(GEOLOCATION_REGION, region);

        // The custom text is not included in the extension.

        packetExtension.setValue(GEOLOCATION_TIMEZONE, timezone);
        packetExtension.setValue(GEOLOCATION_COUNTRY, country);

        return packetExtension;
    }

    /**
     * Gets the display string field
     * 
     * @return the display string
     */
    public String getDisplayString()
    {
        return displayString;
    }

}
