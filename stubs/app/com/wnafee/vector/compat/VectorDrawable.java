// Stand-in for wnafee's vector-compat VectorDrawable, which no registry serves: getDrawable hands
// on to the support library's AppCompatResources, which loads vector and bitmap drawables on
// every API level.
package com.wnafee.vector.compat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;

public class VectorDrawable {

    private VectorDrawable() {
    }

    public static Drawable getDrawable(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }
}
