/*
 * Shows one step of the add-device flow, in which the user is asked to check the switch. The
 * picture and text depend on whether the type is TOGGLE. The step carries the type, the on-state
 * flag and the device it was built with. Back rebuilds step 8 from the type and device. Continue
 * builds step 10 from all three values, and Help opens a web page in a browser.
 */
package com.velravan.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravan.R;
import com.velravan.model.BLEDevice;
import com.velravan.model.BlockButton;
import com.velravan.model.Utils;
import com.wnafee.vector.compat.VectorDrawable;

public class AddNewDeviceStep9 extends AddNewDeviceStep {

    private static final String TAG = "SWM_" + AddNewDeviceStep9.class.getSimpleName();

    /**
     * Never read by this step itself; it is only passed on to AddNewDeviceStep10 when Continue is
     * tapped.
     */
    private boolean mLightIsOn = false;
    private BLEDevice mDevice = null;

    public AddNewDeviceStep9(Utils.Type type, boolean isOn, BLEDevice device) {
        super(type);
        mLightIsOn = isOn;
        mDevice = device;
    }

    @Override
    public float progress() {
        // A constant; it does not depend on the type, the device or the light state.
        return 0.54f;
    }

    @Override
    public int screenBackground() {
        return Utils.MODE_DARK;
    }

    @Override
    public View onCreateView(Context cxt, LayoutInflater inflater, ViewGroup container) {
        View ret = inflater.inflate(R.layout.add_device_step_9, container, false);
        // Any failure in the lookups, the font asset or the drawables is printed, and the inflated
        // view is still returned, possibly only partly set up.
        try {
            ImageView img = ret.findViewById(R.id.image);
            ImageView imgTop = ret.findViewById(R.id.image_top);
            TextView textView = ret.findViewById(R.id.text);
            // The font is loaded from assets again on every view creation.
            textView.setTypeface(Typeface.createFromAsset(cxt.getAssets(), "roboto_thin"));
            // Every type other than TOGGLE, not only a rocker type, gets the rocker images and
            // text.
            if( getType() == Utils.Type.TOGGLE ) {
                img.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_check_toggle));
                imgTop.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_check_top_toggle));
                textView.setText(R.string.check_toggle);
            } else {
                img.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_check_rocker));
                imgTop.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_check_top_rocker));
                textView.setText(R.string.check_rocker);
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }
        Log.i(TAG, "Created...");
        return ret;
    }

    @Override
    public AddNewDeviceStep.OnBackClickListener getOnBackClickListener() {
        return new AddNewDeviceStep.OnBackClickListener() {

            @Override
            public boolean onClick() {
                // Going back passes only the type and device, so mLightIsOn is not carried back to
                // step 8.
                return moveToStep(new AddNewDeviceStep8(getType(), mDevice));
            }
        };
    }

    @Override
    public ButtonsBlock onCreateButtons(Context ctx) {
        return new ButtonsBlock(ctx,
                new BlockButton(ctx.getString(R.string.help), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Uses the step's getContext() rather than ctx; an exception, such as
                            // when no activity can handle the VIEW intent, is caught and printed,
                            // so the tap then does nothing.
                            getContext().startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.device-help.example/")));
                        } catch( Exception e ) {
                            e.printStackTrace();
                        }
                    }
                }),
                new BlockButton(ctx.getString(R.string.continue_str), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Forwards the same type, light state and device that this step was
                        // constructed with.
                        moveToStep(new AddNewDeviceStep10(getType(), mLightIsOn, mDevice));
                    }
                }));
    }
}
