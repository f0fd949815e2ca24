package com.belrito.android.common.localization;

/**
 * Told when the user picks another language, to reload its texts.
 */
public interface OnLanguageChangedListener {
    void onLanguageChanged();
}
