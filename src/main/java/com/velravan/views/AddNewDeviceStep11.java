/*
 * Asks whether the light changed as announced in AddNewDeviceStep10, on a light background at 70%
 * progress. Yes moves on to AddNewDeviceStep13 with the same device. No shows an error dialog that
 * offers a help page or a retry. Retry goes back to AddNewDeviceStep7 for rocker switches and to
 * AddNewDeviceStep8 for any other type.
 */
package com.velravan.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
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

public class AddNewDeviceStep11 extends AddNewDeviceStep
{
   private static final String TAG = "SWM_" + AddNewDeviceStep11.class.getSimpleName();

   /////////////////////////////

   private boolean mLightIsOn = false;

   /**
    * Passed through unchanged to step 13, or back to step 7 or 8 on retry.
    */
   private BLEDevice mDevice = null;

   /////////////////////////////

   public AddNewDeviceStep11(Utils.Type type, boolean lightIsOn, BLEDevice device)
   {
      super(type);

      mLightIsOn = lightIsOn;
      mDevice = device;
   }

   /////////////////////////////

   @Override
   public View onCreateView(Context cxt, LayoutInflater inflater, ViewGroup container)
   {
      final View view = inflater.inflate(R.layout.add_device_step_11, container, false);

      try
      {
         final ImageView img = view.findViewById(R.id.image);
         img.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_is_light));

         final TextView main = view.findViewById(R.id.text);
         main.setTypeface(Typeface.createFromAsset(cxt.getAssets(), "roboto_thin"));
         // The question shown depends on the light state passed in from step 10.
         main.setText((mLightIsOn)? R.string.is_light_on : R.string.is_light_off);
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }

      Log.i(TAG, "Created...");

      return view;
   }

   @Override
   public ButtonsBlock onCreateButtons(Context cxt)
   {
      return new ButtonsBlock(cxt, new BlockButton(cxt.getString(R.string.no), new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // No does not leave the step; the dialog's buttons decide where to go next.
            showError();
         }
      }),
              new BlockButton(cxt.getString(R.string.yes), new View.OnClickListener()
              {
                 @Override
                 public void onClick(View v)
                 {
                    moveToStep(new AddNewDeviceStep13(getType(), mDevice));
                 }
              }));
   }

   @Override
   public int screenBackground()
   {
      // MODE_LIGHT asks the host for a light background behind this step.
      return Utils.MODE_LIGHT;
   }

   @Override
   public float progress()
   {
      return 0.70f;
   }

   private void showError()
   {
      if(getContext() != null)
      {
         final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
         // The dialog cannot be cancelled with back or an outside tap, so the user must choose
         // help or retry.
         builder.setCancelable(false);
         builder.setTitle(R.string.error);
         builder.setMessage(R.string.click_help);
         builder.setNegativeButton(R.string.help, new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               try
               {
                  final Intent intent = new Intent(Intent.ACTION_VIEW).
                          setData(Uri.parse("http://www.device-help.example/"));
                  // A failure to open the browser is only logged; the dialog still closes.
                  getContext().startActivity(intent);
               }
               catch(Exception ex)
               {
                  ex.printStackTrace();
               }
            }
         }
         );
         builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               // Rocker switches go back to step 7 and every other type goes to step 8, both with
               // the same device.
               if(getType() == Utils.Type.ROCKER)
                  moveToStep(new AddNewDeviceStep7(getType(), mDevice));
               else
                  moveToStep(new AddNewDeviceStep8(getType(), mDevice));
            }
         });

         final AlertDialog alertDialog = builder.create();
         alertDialog.getWindow().setDimAmount(0.3f);
         alertDialog.show();
      }
   }
}
