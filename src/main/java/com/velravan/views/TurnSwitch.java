/*
 * A two-label ON/OFF switch whose labels come from the inflated layout. setOn marks one label
 * selected with the "on" background and gives the other the "off" background. isOn reads the ON
 * label's selected state, and init starts the switch ON.
 */
package com.velravan.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velravan.R;

/**
 * TurnSwitch is a switch with two labels, ON and OFF.
 */

public class TurnSwitch extends RelativeLayout {

    private TextView mOn;
    private TextView mOff;

    public TurnSwitch(Context context) {
        super(context);
        init(context);
    }

    public TurnSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TurnSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context ctx) {
        LayoutInflater.from(ctx).inflate(R.layout.view_turn_switch, this, true);

        mOn = findViewById(R.id.turn_switch_on);
        // Both labels load their typeface from the asset named roboto_regular.
        mOn.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "roboto_regular"));

        mOff = findViewById(R.id.turn_switch_off);
        mOff.setTypeface(Typeface.createFromAsset(getResources().getAssets(), "roboto_regular"));

        setOn(true);
    }

    public boolean isOn() {
        return mOn != null && mOn.isSelected();
    }

    /**
     * A label missing from the layout is skipped, and isOn then returns false.
     */
    public void setOn(boolean on) {
        if (mOn != null) {
            mOn.setSelected(on);
            mOn.setBackgroundResource(on ? R.drawable.turn_switch_on : R.drawable.turn_switch_off);
        }
        if (mOff != null) {
            mOff.setSelected(!on);
            mOff.setBackgroundResource(on ? R.drawable.turn_switch_off : R.drawable.turn_switch_on);
        }
    }
}
