package com.belrito.android.common.adapter;

/**
 * One entry of a single-choice list, with its checked state.
 */
public class SpinnerListItem {
    private final String text;
    private boolean checked;

    public SpinnerListItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
