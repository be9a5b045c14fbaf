/*
 * Fourth screen of the add-device flow: it inflates its layout, chooses a battery illustration by
 * device type and sets the caption font. Continue moves on to AddNewDeviceStep51 and Back returns
 * to AddNewDeviceStep3.
 */
package com.velravan.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravan.CommonActivity;
import com.velravan.R;
import com.velravan.model.BlockButton;
import com.velravan.model.Utils;
import com.wnafee.vector.compat.VectorDrawable;

public class AddNewDeviceStep4 extends AddNewDeviceStep {

    private static final String TAG = "SWM_" + AddNewDeviceStep4.class.getSimpleName();

    public AddNewDeviceStep4(Utils.Type type) {
        super(type);
    }

    @Override
    public View onCreateView(Context cxt, LayoutInflater inflater, ViewGroup group) {
        // Inflated with attachToRoot false, so the caller attaches the returned view to the group
        // itself.
        View view = inflater.inflate(R.layout.add_device_step_4, group, false);
        // A failed lookup, drawable or font load is only printed, and the view is still returned
        // with partial styling.
        try {
            ImageView bot = view.findViewById(R.id.image);
            ImageView top = view.findViewById(R.id.image_top);

            // Only TOGGLE gets the toggle picture; every other type falls through to the rocker
            // picture.
            if (getType() == Utils.Type.TOGGLE) {
                bot.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_batteries_toggle));
            } else {
                bot.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_batteries_rocker));
            }

            top.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_batteries));
            TextView main = view.findViewById(R.id.text);
            main.setTypeface(Typeface.createFromAsset(cxt.getAssets(), "roboto_thin"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "Created...");
        return view;
    }

    @Override
    public ButtonsBlock onCreateButtons(Context ctx) {
        return new ButtonsBlock(ctx, new BlockButton(ctx.getString(R.string.continue_str), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The step advances only when the Bluetooth check returns true; otherwise it stays
                // on this screen.
                if (((CommonActivity) getContext()).checkBleAndShowAlert()) {
                    moveToStep(new AddNewDeviceStep51(getType()));
                }
            }
        }));
    }

    @Override
    public float progress() {
        return 0.24f;
    }

    @Override
    public AddNewDeviceStep.OnBackClickListener getOnBackClickListener() {
        return new AddNewDeviceStep.OnBackClickListener() {
            @Override
            public boolean onClick() {
                // The back result is whatever moveToStep returns; Step3 is built without a type.
                return moveToStep(new AddNewDeviceStep3());
            }
        };
    }
    
}
