/*
 * Builds a Spannable copy of a name with every case-insensitive occurrence of a search string
 * drawn in one colour, read once from resources.
 */
package com.belrito.android.common.view.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import org.belrito.android.R;

public class TextHighlighter
{
    private int matchSearchColor;

    public TextHighlighter(Context ctx)
    {
        matchSearchColor = ctx.getResources().getColor(R.color.android_light_blue);
    }

    public Spannable getHighlightedName(String displayName, String searchStr)
    {
        Spannable wordToSpan = new SpannableString(displayName);
        if (!TextUtils.isEmpty(searchStr))
        {
            final String str1 = displayName.toLowerCase();
            final String str2 = searchStr.toLowerCase();
            final int searchStrLength = str2.length();

            // Tries each start index where the whole search string still fits; for example,
            // "banana" with "ana" checks indexes 0 to 3 and colours the overlapping matches 1–4
            // and 3–6. A search string longer than the name makes the bound zero or negative, so
            // no span is added.
            for (int i = 0, length = str1.length() - searchStrLength + 1; i < length; i++)
            {
                if (str1.startsWith(str2, i))
                {
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(matchSearchColor);
                    wordToSpan.setSpan(colorSpan, i, i + searchStrLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return wordToSpan;
    }
}
