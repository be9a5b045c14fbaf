/*
 * Starting screen with two choices. The first button opens the switch-type choice in step 3. The
 * second moves to step 51 with no type, but only when the hosting activity's Bluetooth check
 * passes. Each time the view is built, it also asks the scanner service to do a soft stop, and a
 * failure there is only logged. The progress indicator sits at 0.12.
 */
package com.velravan.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.velravan.Application;
import com.velravan.CommonActivity;
import com.velravan.R;
import com.velravan.model.Utils;
import com.wnafee.vector.compat.VectorDrawable;

public class AddNewDeviceStep2 extends AddNewDeviceStep {

    private static final String TAG = "SWM_" + AddNewDeviceStep2.class.getSimpleName();

    @Override
    public View onCreateView(Context cxt, LayoutInflater inflater, ViewGroup group) {

        View view = inflater.inflate(R.layout.add_device_step_2, group, false);
        try {
            final ImageView logo = view.findViewById(R.id.logo);
            // The logo is loaded through the vector-drawable compatibility library, not from a
            // plain resource.
            logo.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_logo_add_device));

            final Button option1 = view.findViewById(R.id.option_1);
            option1.setTypeface(Typeface.createFromAsset(cxt.getAssets(), "roboto_thin"));
            option1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveToStep(new AddNewDeviceStep3());
                }
            });

            final Button option2 = view.findViewById(R.id.option_2);
            option2.setTypeface(Typeface.createFromAsset(cxt.getAssets(), "roboto_thin"));
            option2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This cast requires the step's context to be a CommonActivity. With any other
                    // context it throws ClassCastException, and the step does not move.
                    final CommonActivity activity = (CommonActivity) getContext();
                    // The move to step 51 happens only when checkBleAndShowAlert returns true.
                    // Otherwise the user stays on this screen.
                    if (activity.checkBleAndShowAlert()) {
                        moveToStep(new AddNewDeviceStep51(Utils.Type.NONE));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "Created...");

        // Runs after the view is built and regardless of whether building it failed. Any exception
        // from the scanner is logged, and the view is still returned.
        try {
            Application.getScannerService().softStop();
        } catch (Exception e) {
            Log.e(TAG, "Stop Scanner problem", e);
        }

        return view;
    }

    @Override
    public ButtonsBlock onCreateButtons(Context cxt) {
        return null;
    }

    @Override
    public float progress() {
        return 0.12f;
    }
}
