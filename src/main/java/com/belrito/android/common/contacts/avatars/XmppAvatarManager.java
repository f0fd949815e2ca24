package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;

import com.belrito.xmpp.android.core.util.ImageScaleUtils;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Avatars of XMPP contacts, keyed by bare JID, from the vCard photos kept in the chat database.
 */
public class XmppAvatarManager extends AvatarManager {

    @Override
    protected Bitmap getBitmap(String key) {
        return ImageScaleUtils.getDownscaledAvatarBitmap(ClientCommonApplication.getInstance().getXmppManager().getAvatar(key));
    }
}
