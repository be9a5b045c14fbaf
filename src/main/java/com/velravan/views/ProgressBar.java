/*
 * Draws a horizontal bar whose filled part covers a fraction of its width from 0 to 1. The
 * container's weight sum is 1 and its single child has zero width with a weight equal to the
 * stored value, so LinearLayout gives that child that share of the width. init starts the weight
 * at 0, which draws an empty bar, and setValue clamps its input and rewrites the weight.
 */
package com.velravan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.velravan.R;

public class ProgressBar extends LinearLayout {

    private View  mActive = null;
    private float mValue  = 0.0f;

    public ProgressBar(Context context) {
        super(context);
        init(context);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context ctx){
        setWeightSum(1.0f);

        setBackgroundResource(R.drawable.bg_progress);

        mActive = new View(ctx);
        mActive.setBackgroundResource(R.drawable.bg_progress_active);
        addView(mActive, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, mValue));
    }

    public void setValue(float value){
        // For example, 1.7 clamps to 1.0 for a full bar, -0.2 clamps to 0.0 for an empty one, and
        // 0.25 fills a quarter.
        mValue = Math.min(value, 1.0f);
        mValue = Math.max(mValue, 0.0f);

        if (mActive != null && mActive.getLayoutParams() != null){
            LinearLayout.LayoutParams params = (LayoutParams) mActive.getLayoutParams();
            params.weight = mValue;
            mActive.setLayoutParams(params);
        }
    }

    public float getValue(){
        return mValue;
    }
}
