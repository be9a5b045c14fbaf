/*
 * Asks whether the light is off or on after the switch flip. On moves straight to
 * AddNewDeviceStep9 with true. Off first asks BLECoordinator to set the device inverted and moves
 * on with false only after that succeeds. A failed write or a missing address shows an error
 * dialog whose Try again repeats invert. Back returns to AddNewDeviceStep7 with the same device.
 */
package com.velravan.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravan.CommonActivity;
import com.velravan.R;
import com.velravan.model.BLECoordinator;
import com.velravan.model.BLEDevice;
import com.velravan.model.BlockButton;
import com.velravan.model.IValueListener;
import com.velravan.model.Utils;
import com.wnafee.vector.compat.VectorDrawable;

public class AddNewDeviceStep8 extends AddNewDeviceStep {
    private static final String TAG = "SWM_" + AddNewDeviceStep8.class.getSimpleName();
    private BLEDevice mDevice = null;

    public AddNewDeviceStep8(Utils.Type type, BLEDevice device){
      super(type);
      mDevice = device;
    }

    @Override
    public View onCreateView(Context cxt, LayoutInflater inflater, ViewGroup group) {
      View view = inflater.inflate(R.layout.add_device_step_8, group, false);

      try {
        Typeface typeface;

        ImageView logo = view.findViewById(R.id.image);
        logo.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_is_light));

        TextView main = view.findViewById(R.id.text);
        main.setText(R.string.is_your_light);
        typeface = Typeface.createFromAsset(cxt.getAssets(), "roboto_thin");
        main.setTypeface(typeface);

      } catch (Exception e) {
        e.printStackTrace();
      }
      Log.i(TAG, "Created...");
      return view;
    }

    /**
     * Hide only closes the dialog and leaves the user on this step; Try again calls invert, so the
     * write can be retried until it succeeds or the user hides the dialog.
     */
    private void showError(){
      if (this.getContext() != null) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(R.string.error);
        dialogBuilder.setMessage(R.string.cant_connect_device);
        dialogBuilder.setNegativeButton(R.string.hide, null);
        dialogBuilder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
              invert();
          }
        });
        AlertDialog dialog = dialogBuilder.create();
        Window window = dialog.getWindow();
        window.setDimAmount(0.3f);
        dialog.show();
      }
    }

    private void invert(){
      // The write is attempted when there is no context, when the context is not a CommonActivity,
      // or when checkBleAndShowAlert returns true; only a CommonActivity whose check returns false
      // stops it here.
      if (getContext() == null || !(getContext() instanceof CommonActivity) || ((CommonActivity) getContext()).checkBleAndShowAlert()) {
        // Final local so the callbacks use the same device that the write was started on.
        final BLEDevice device = mDevice;
        if (device != null && device.address != null && device.address.length() > 0) {
          BLECoordinator.setInverted(device, true, new IValueListener() {
            @Override
            public void onFinish(boolean b) {
              // Success moves on with false; a false result shows the retryable error instead.
              if (b) {
                moveToStep(new AddNewDeviceStep9(getType(), false, device));
              } else {
                showError();
              }
            }

            @Override
            public void onAuthFailed() {
              // An auth failure shows a plain alert with no retry; the user stays on this step.
              if(getContext() != null){
                Utils.showAlert(getContext(), R.string.error, R.string.auth_error_small);
              }
            }
          });
        } else {
          showError();
        }
      }
    }

    @Override
    public ButtonsBlock onCreateButtons(Context ctx) {
      return new ButtonsBlock(ctx, new BlockButton(ctx.getString(R.string.off), new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          invert();
        }
      }), new BlockButton(ctx.getString(R.string.on), new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The On answer needs no write to the device and moves on at once.
          moveToStep(new AddNewDeviceStep9(getType(), true, mDevice));
        }
      }));
    }

    @Override
    public float progress() {
      // Progress fraction for this step, after 0.42 for the flip screen.
      return 0.48f;
    }

    @Override
    public OnBackClickListener getOnBackClickListener() {
      return new OnBackClickListener() {
        @Override
        public boolean onClick() {
          // Back rebuilds the flip screen with the same type and device, and moveToStep's result
          // is returned as the click listener's result.
          return moveToStep(new AddNewDeviceStep7(getType(), mDevice));
        }
      };
    }
}
