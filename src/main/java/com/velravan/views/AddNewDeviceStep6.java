/*
 * Confirms that the device was paired and holds the paired BLEDevice until the user goes on.
 * Tapping the image and pressing Continue both call navigationControl, which picks the next screen
 * from the flow's type and passes the same device to it.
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
import com.velravan.model.BLEDevice;
import com.velravan.model.BlockButton;
import com.velravan.model.Utils;
import com.wnafee.vector.compat.VectorDrawable;

public class AddNewDeviceStep6 extends AddNewDeviceStep {
  private static final String TAG = "SWM_" + AddNewDeviceStep6.class.getSimpleName();
  private BLEDevice mDevice;

  public AddNewDeviceStep6(Utils.Type type, BLEDevice device) {
    super(type);
    // Device handed over by AddNewDeviceStep51 after its auth key was set.
    mDevice = device;
  }

  @Override
  public View onCreateView(Context cxt, LayoutInflater inflater, ViewGroup group) {
    View view = inflater.inflate(R.layout.add_device_step_6, group, false);
    // Setup failures are only printed; the view is still returned.
    try {
      Typeface typeface;

      ImageView image = view.findViewById(R.id.image);
      image.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_device_paired));
      image.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // A tap on the image does the same as the Continue button.
          navigationControl();
        }
      });

      TextView text = view.findViewById(R.id.text);
      typeface = Typeface.createFromAsset(cxt.getAssets(), "roboto_thin");
      text.setTypeface(typeface);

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
        navigationControl();
      }
    }));
  }

  @Override
  public float progress() {
    // Progress fraction for this step, between 0.3 for scanning and 0.42 for the flip screen.
    return 0.36f;
  }

  /**
   * Управление навигацией
   * Тип NONE - на шаг 13, остальные типы - на экран переворота выключателя
   */
  public void navigationControl() {
    if (getType() == Utils.Type.NONE) {
      // Both branches pass the same device on; only the screen that follows differs.
      moveToStep(new AddNewDeviceStep13(this.getType(), mDevice));
    } else {
      moveToStep(new AddNewDeviceStep7(getType(), mDevice));
    }
  }
}
