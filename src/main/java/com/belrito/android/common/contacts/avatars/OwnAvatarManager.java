/*
 * Keeps the user's own avatar bitmap and tells registered listeners whenever it changes. Setting a
 * Bitmap stores it, publishes it as Base64 JPEG and notifies. Clearing publishes an empty string.
 * Setting from bytes only stores a downscaled bitmap and notifies, without publishing.
 * setOwnAvatar(ImageView) draws the stored bitmap or the default image.
 */
package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.xmpp.android.core.util.ImageScaleUtils;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class OwnAvatarManager {

    private Bitmap ownAvatar;

    private ArrayList<OwnAvatarChangedListener> avatarChangedListener = new ArrayList<OwnAvatarChangedListener>();

    public void addOwnAvatarChangedListener( OwnAvatarChangedListener listener){
        avatarChangedListener.add(listener);
    }

    public void removeOwnAvatarChangedListener( OwnAvatarChangedListener listener){
        avatarChangedListener.remove(listener);
    }

    public void clearOwnAvatar(){
        ownAvatar = null;
        updatePresenceAvatar("");

        // Listeners must not add or remove themselves inside onAvatarChanged, since the for-each
        // over the ArrayList would then throw ConcurrentModificationException.
        for (OwnAvatarChangedListener listener : avatarChangedListener){
            listener.onAvatarChanged();
        }
    }

    public void setOwnAvatar(byte[] avatar){
        ownAvatar = ImageScaleUtils.getDownscaledAvatarBitmap(avatar);

        for (OwnAvatarChangedListener listener : avatarChangedListener){
            listener.onAvatarChanged();
        }
    }

    public void setOwnAvatar(Bitmap avatar){
        ownAvatar = avatar;

        String avatarStrBase64 =  AvatarUtils.convertBitmapToString(avatar);

        updatePresenceAvatar(avatarStrBase64);

        for (OwnAvatarChangedListener listener : avatarChangedListener){
            listener.onAvatarChanged();
        }
    }

    private void updatePresenceAvatar(String avatarStrBase64) {
        // Publishes through SIP SIMPLE while that connection is up, and otherwise through XMPP.
        if(ClientCommonApplication.getInstance().isSipSimpleConnected()){
            ClientCommonApplication.getInstance().getSipSimpleManager().updateOwnAvatar(avatarStrBase64);
        } else {
            ClientCommonApplication.getInstance().getXmppManager().updateOwnAvatar(avatarStrBase64);
        }
    }

    public void setOwnAvatar(ImageView avatar) {
        // Null after clearOwnAvatar or before any avatar has been set.
        if (ownAvatar == null){
            avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        }
        else{
            avatar.setImageBitmap(ownAvatar);
        }
    }
}
