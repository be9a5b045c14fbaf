/*
 * Asks the user to flip the wall switch, choosing the picture and text by the flow type, and
 * offers Help and Continue buttons. Continue passes the device unchanged to AddNewDeviceStep8,
 * which can also send the user back here.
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

public class AddNewDeviceStep7 extends AddNewDeviceStep {
    private static final String TAG = "SWM_" + AddNewDeviceStep7.class.getSimpleName();
    private BLEDevice mDevice = null;

    public AddNewDeviceStep7(Utils.Type type, BLEDevice device){
      super(type);
      // Paired device passed on unchanged; this step never reads or writes it.
      mDevice = device;
    }

    @Override
      public View onCreateView(Context cxt, LayoutInflater inflater, ViewGroup group) {
        View view = inflater.inflate(R.layout.add_device_step_7, group, false);
  
        // Setup failures are only printed; the view is still returned.
        try {
          Typeface typeface;
  
          ImageView logo = view.findViewById(R.id.image);
  
          TextView main = view.findViewById(R.id.text);
          typeface = Typeface.createFromAsset(cxt.getAssets(), "roboto_thin");
          main.setTypeface(typeface);
  
          // Only TOGGLE gets the toggle picture and text; every other type falls through to the
          // rocker variant.
          if (getType() == Utils.Type.TOGGLE) {
            logo.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_flip_toggle));
            main.setText(R.string.flip_toggle);
          } else {
            logo.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_flip_rocker));
            main.setText(R.string.flip_rocker);
          }
        } catch (Exception e) {
         e.printStackTrace();
        }
        Log.i(TAG, "Created...");
        return view;
      }
      
      @Override
      public ButtonsBlock onCreateButtons(Context ctx) {
        return new ButtonsBlock(ctx, new BlockButton(ctx.getString(R.string.help), new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            try {
              // Opens the help page through ACTION_VIEW; if no app can handle it or getContext()
              // is null, the exception is printed and nothing else happens.
              Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.device-help.example/"));
              getContext().startActivity(intent);
            } catch (Exception e){
              e.printStackTrace();
            }
          }
        }), new BlockButton(ctx.getString(R.string.continue_str), new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // Continue moves on without writing anything to the device.
            moveToStep(new AddNewDeviceStep8(getType(), mDevice));
          }
        }));
      }
  
      @Override
      public float progress() {
        // Progress fraction for this step, after 0.36 for the paired screen.
        return 0.42f;
      }
}
