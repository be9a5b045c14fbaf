/*
 * Asks whether the switch is a toggle or a rocker, using two tappable blocks, each with a vector
 * image and a hint label. Tapping a block starts step 4 with the matching switch type, and every
 * later step receives that type. The progress indicator sits at 0.18.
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

import com.velravan.R;
import com.velravan.model.Utils;
import com.wnafee.vector.compat.VectorDrawable;

public class AddNewDeviceStep3 extends AddNewDeviceStep {

    private static final String TAG = "SWM_" + AddNewDeviceStep3.class.getSimpleName();

    @Override
    public View onCreateView(Context cxt, LayoutInflater inflater, ViewGroup group) {
        View view = inflater.inflate(R.layout.add_device_step_3, group, false);
        try {
            final ImageView option1Img = view.findViewById(R.id.option_1);
            // Both option images are loaded through the vector-drawable compatibility library,
            // with one drawable per switch type.
            option1Img.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_select_type));

            final TextView option1Text = view.findViewById(R.id.hint_1);
            option1Text.setTypeface(Typeface.createFromAsset(cxt.getAssets(), "roboto_regular"));

            final ImageView option2Img = view.findViewById(R.id.option_2);
            option2Img.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_rocket));

            final TextView option2Text = view.findViewById(R.id.hint_2);
            option2Text.setTypeface(Typeface.createFromAsset(cxt.getAssets(), "roboto_regular"));

            final TextView mainText = view.findViewById(R.id.main_hint);
            mainText.setTypeface(Typeface.createFromAsset(cxt.getAssets(), "roboto_thin"));

            // The click listeners sit on the enclosing blocks, not on the images, so tapping the
            // image, the hint or the space around them all choose the type.
            view.findViewById(R.id.block_1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first block always means a toggle switch, and step 4 is created with
                    // Type.TOGGLE.
                    moveToStep(new AddNewDeviceStep4(Utils.Type.TOGGLE));
                }
            });

            view.findViewById(R.id.block_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The second block always means a rocker switch, and step 4 is created with
                    // Type.ROCKER.
                    moveToStep(new AddNewDeviceStep4(Utils.Type.ROCKER));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "Created...");

        return view;
    }

    @Override
    public ButtonsBlock onCreateButtons(Context cxt) {
        return null;
    }

    @Override
    public float progress() {
        return 0.18f;
    }
}
