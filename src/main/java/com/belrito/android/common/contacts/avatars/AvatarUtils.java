/*
 * Holds shared avatar drawables and turns a bitmap into text. The default and directory drawables
 * are loaded from the application's resources on first request and kept in static fields, so later
 * calls return the same Drawable.
 */
package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.util.StringUtils;

public class AvatarUtils {

    private static Drawable defaultAvatarImage;
    private static Drawable directoryAvatarImage;

    public static Drawable getDefaultAvatarImage(){
        if (defaultAvatarImage == null){
            defaultAvatarImage = ClientCommonApplication.getInstance().getResources().getDrawable(R.drawable.avatar_user);
        }
        return defaultAvatarImage;
    }

    public static Drawable getDirectoryAvatarImage(){
        if(directoryAvatarImage == null){
            directoryAvatarImage = ClientCommonApplication.getInstance().getResources().getDrawable(R.drawable.globe);
        }

        return directoryAvatarImage;
    }

    public static String convertBitmapToString(Bitmap src){
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        // Encodes at JPEG quality 100 into memory and returns the bytes as Base64 text, the form
        // OwnAvatarManager publishes.
        src.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte [] bytes = baos.toByteArray();
        return StringUtils.encodeBase64(bytes);
    }
}
