package com.belrito.android.common.module;

/**
 * A request that arrived in the background (buddy request, room invitation, SIP SIMPLE request).
 * Two events are equal when type and inviter match; the other fields are ignored.
 */
public class BackgroundEvent {
    private int type;
    private String inviter;
    private String name;
    private String room;
    private String password;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getInviter() {
        return inviter;
    }

    public void setInviter(String inviter) {
        this.inviter = inviter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BackgroundEvent)) {
            return false;
        }
        BackgroundEvent other = (BackgroundEvent) o;
        return type == other.type
                && (inviter == null ? other.inviter == null : inviter.equals(other.inviter));
    }

    @Override
    public int hashCode() {
        return 31 * type + (inviter == null ? 0 : inviter.hashCode());
    }
}
