package com.belrito.android.common.adapter;

/**
 * One entry of a choice dialog: its text, the command it stands for and whether it can be picked.
 */
public class DialogListItem {
    private final String text;
    private final int command;
    private final boolean enabled;

    public DialogListItem(String text) {
        this(text, 0, true);
    }

    public DialogListItem(String text, int command) {
        this(text, command, true);
    }

    public DialogListItem(String text, int command, boolean enabled) {
        this.text = text;
        this.command = command;
        this.enabled = enabled;
    }

    public String getText() {
        return text;
    }

    public int getCommand() {
        return command;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return text;
    }
}
