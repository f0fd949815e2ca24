package com.welmelin.android.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.TextUtils;

import com.belrito.android.common.chat.Smiley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Smileys travel as their text codes. The chat input holds them as &lt;img src='code'&gt; spans
 * (see SmileyImageGetter): filterHtml turns the input's HTML back into plain text with codes, and
 * strToHtml turns a received text into HTML with img tags.
 */
public class SmileyHelper {

    private static final Pattern IMG_TAG = Pattern.compile("<img[^>]*?src\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>",
            Pattern.CASE_INSENSITIVE);

    private static final Map<String, Smiley> smileys = new LinkedHashMap<String, Smiley>();

    private static Pattern smileyPattern;

    /**
     * Reads the codes (R.array.smiley_keys) and drawables (R.array.smiley_drawables), which are
     * parallel arrays.
     */
    public static void initSmileysMap(Context context) {
        Resources resources = context.getResources();
        String[] keys = resources.getStringArray(R.array.smiley_keys);
        TypedArray drawables = resources.obtainTypedArray(R.array.smiley_drawables);
        Map<String, Smiley> map = new LinkedHashMap<String, Smiley>();
        for (int i = 0; i < keys.length; i++) {
            map.put(keys[i], new Smiley(keys[i], drawables.getResourceId(i, 0)));
        }
        drawables.recycle();

        // Longest codes first, so a code that starts another one does not cut it.
        List<String> sorted = new ArrayList<String>(map.keySet());
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
        StringBuilder regex = new StringBuilder();
        for (String key : sorted) {
            if (regex.length() > 0) {
                regex.append('|');
            }
            regex.append(Pattern.quote(TextUtils.htmlEncode(key)));
        }
        synchronized (smileys) {
            smileys.clear();
            smileys.putAll(map);
            smileyPattern = regex.length() > 0 ? Pattern.compile(regex.toString()) : null;
        }
    }

    private static void ensureInit() {
        if (smileyPattern == null) {
            initSmileysMap(ClientCommonApplication.getInstance());
        }
    }

    public static List<Smiley> getSmilys() {
        ensureInit();
        synchronized (smileys) {
            return new ArrayList<Smiley>(smileys.values());
        }
    }

    public static Smiley findSimelyByKey(String key) {
        ensureInit();
        synchronized (smileys) {
            return smileys.get(key);
        }
    }

    /**
     * HTML from Html.toHtml to plain text: smiley images become their codes, other markup is
     * dropped and entities are decoded.
     */
    public static String filterHtml(String html) {
        Matcher matcher = IMG_TAG.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // Encoded, so that fromHtml below gives the code back as typed.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(TextUtils.htmlEncode(matcher.group(1))));
        }
        matcher.appendTail(sb);
        // toHtml writes runs of spaces as &nbsp;, which come back as no-break spaces.
        return Html.fromHtml(sb.toString()).toString().replace('\u00A0', ' ');
    }

    /**
     * Plain text to HTML: special characters are encoded, line breaks become &lt;br/&gt; and
     * smiley codes become &lt;img src='code'/&gt;.
     */
    public static String strToHtml(String text) {
        ensureInit();
        String html = TextUtils.htmlEncode(text == null ? "" : text).replace("\n", "<br/>");
        Pattern pattern = smileyPattern;
        if (pattern == null) {
            return html;
        }
        Matcher matcher = pattern.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement("<img src='" + matcher.group() + "'/>"));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
