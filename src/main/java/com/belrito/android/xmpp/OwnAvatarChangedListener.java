package com.belrito.android.xmpp;

/**
 * Called after the user's own avatar was set or cleared.
 */
public interface OwnAvatarChangedListener {

    void onAvatarChanged();
}
