package com.belrito.android.common.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's list preference, as named in its preference screens.
 */
public class ListPreference extends android.preference.ListPreference {

    public ListPreference(Context context) {
        super(context);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
