package com.velravan.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The on/off switch used by InfoRow (switcher type) and TimerCell.
 */
public class Switch extends android.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
