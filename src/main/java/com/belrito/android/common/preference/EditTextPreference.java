package com.belrito.android.common.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's edit-text preference, as named in its preference screens.
 */
public class EditTextPreference extends android.preference.EditTextPreference {

    public EditTextPreference(Context context) {
        super(context);
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
