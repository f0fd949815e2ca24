/*
 * Supplies Html with inline smiley images by looking up each img source as a smiley key and, if it
 * is found, loading its drawable resource sized to a square whose side comes from a dimension
 * resource.
 */
package com.belrito.android.common.view.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.belrito.android.common.chat.Smiley;
import com.welmelin.android.common.util.SmileyHelper;

import org.belrito.android.R;

public class SmileyImageGetter implements Html.ImageGetter
{

    private Context context = null;
    
    private int smileyBounds;

    public SmileyImageGetter(Context context)
    {
        this.context = context;
        smileyBounds = (int)context.getResources().getDimension(R.dimen.smiley_bounds);
    }

    @Override
    public Drawable getDrawable(String source)
    {
        Drawable smileyDrawable = null;
        
        Smiley smiley = SmileyHelper.findSimelyByKey(source);
        if (smiley != null)
        {
            // Unknown keys return null; a found drawable gets explicit bounds so it occupies a
            // smileyBounds-by-smileyBounds box in the text.
            smileyDrawable = context.getResources().getDrawable(smiley.getDrawableResId());
            smileyDrawable.setBounds(0, 0, smileyBounds, smileyBounds);
        }
        
        return smileyDrawable;
    }

}
