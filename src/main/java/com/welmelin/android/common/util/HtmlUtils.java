package com.welmelin.android.common.util;

/**
 * Clean-up of the HTML that Html.toHtml makes from the chat input.
 */
public class HtmlUtils {

    /**
     * Removes &lt;font ...&gt; and &lt;/font&gt; tags and keeps their text.
     */
    public static String filterFont(String html) {
        return html.replaceAll("(?i)</?font[^>]*>", "");
    }
}
