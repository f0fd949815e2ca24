package com.belrito.android.common.chat;

/**
 * A smiley: the text code sent in messages (e.g. ":)") and the drawable shown for it.
 */
public class Smiley {

    private final String key;
    private final int drawableResId;

    public Smiley(String key, int drawableResId) {
        this.key = key;
        this.drawableResId = drawableResId;
    }

    public String getKey() {
        return key;
    }

    public int getDrawableResId() {
        return drawableResId;
    }
}
