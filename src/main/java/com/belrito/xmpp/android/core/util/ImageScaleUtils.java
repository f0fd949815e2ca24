package com.belrito.xmpp.android.core.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Avatars are kept at most AVATAR_SIZE pixels on their longer side.
 */
public class ImageScaleUtils {

    private static final int AVATAR_SIZE = 96;

    /**
     * Null for no or undecodable image data.
     */
    public static Bitmap getDownscaledAvatarBitmap(byte[] image) {
	if (image == null || image.length == 0) {
	    return null;
	}
	Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
	if (bitmap == null) {
	    return null;
	}
	int w = bitmap.getWidth(), h = bitmap.getHeight();
	int max = Math.max(w, h);
	if (max <= AVATAR_SIZE) {
	    return bitmap;
	}
	return Bitmap.createScaledBitmap(bitmap, Math.max(1, w * AVATAR_SIZE / max),
		Math.max(1, h * AVATAR_SIZE / max), true);
    }

    /**
     * The downscaled image as PNG, or null when there is none.
     */
    public static byte[] getDownscaledAvatarByteArray(byte[] image) {
	Bitmap bitmap = getDownscaledAvatarBitmap(image);
	if (bitmap == null) {
	    return null;
	}
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	return out.toByteArray();
    }
}
