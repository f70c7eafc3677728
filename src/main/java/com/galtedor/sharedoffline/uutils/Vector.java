package com.galtedor.sharedoffline.uutils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;

/**
 * Loads a vector drawable resource on every API level.
 */
public class Vector {

    public Drawable getDrawable(Context context, Resources resources, int id) {
        return VectorDrawableCompat.create(resources, id, context.getTheme());
    }
}
