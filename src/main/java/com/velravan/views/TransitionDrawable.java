package com.velravan.views;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;

/**
 * Shows one of its layers at a time and cross-fades from one layer to another. Layer 0 is shown
 * until the first transition.
 */
public class TransitionDrawable extends LayerDrawable {

    private int mFromLayer = 0;
    private int mToLayer = 0;
    private long mStartTime = 0;
    private long mDuration = 0;

    public TransitionDrawable(Drawable... layers) {
        super(layers);
    }

    /**
     * Fades toLayer in over fromLayer within ms milliseconds; afterwards only toLayer is drawn.
     */
    public void transition(long ms, int fromLayer, int toLayer) {
        mFromLayer = fromLayer;
        mToLayer = toLayer;
        mDuration = ms;
        mStartTime = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        float progress = 1.0f;
        if (mDuration > 0 && mFromLayer != mToLayer) {
            progress = (SystemClock.uptimeMillis() - mStartTime) / (float) mDuration;
            progress = Math.max(0.0f, Math.min(1.0f, progress));
        }

        Drawable to = getDrawable(mToLayer);
        if (progress < 1.0f) {
            Drawable from = getDrawable(mFromLayer);
            from.setAlpha(255);
            from.draw(canvas);
        }
        to.setAlpha((int) (255 * progress));
        to.draw(canvas);

        if (progress < 1.0f) {
            invalidateSelf();
        }
    }
}
