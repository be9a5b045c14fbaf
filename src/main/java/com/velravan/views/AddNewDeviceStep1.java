/*
 * First step of the add-device flow, showing a logo, a device image and a Start button at 6%
 * progress. Tapping the image or the button runs the same check. With BLE available, the flow
 * moves on to AddNewDeviceStep2. Otherwise a non-cancelable dialog asks the user to turn BLE on
 * and offers a shortcut to the system Bluetooth settings.
 */
package com.velravan.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravan.Application;
import com.velravan.R;
import com.velravan.model.BlockButton;
import com.wnafee.vector.compat.VectorDrawable;

public class AddNewDeviceStep1 extends AddNewDeviceStep
{
   private static final String TAG = "SWM_" + AddNewDeviceStep1.class.getSimpleName();

   @Override
   public View onCreateView(Context cxt, LayoutInflater inflater, ViewGroup container)
   {
      final View view = inflater.inflate(R.layout.add_device_step_1, container, false);

      // Failures while setting images or the font are only logged, so the inflated view is still
      // returned.
      try
      {
         final ImageView logo = view.findViewById(R.id.logo);
         logo.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_logo_add_device));

         final ImageView image = view.findViewById(R.id.image);
         image.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_device_small));
         image.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View view)
            {
               start();
            }
         });

         final TextView text = view.findViewById(R.id.text);
         // The font is loaded from the app assets under this name. A missing asset throws here and
         // is caught below.
         text.setTypeface(Typeface.createFromAsset(cxt.getAssets(), "roboto_thin"));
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
      return new ButtonsBlock(cxt, new BlockButton(cxt.getString(R.string.start), new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            start();
         }
      }));
   }

   @Override
   public float progress()
   {
      return 0.06f;
   }

   private void start()
   {
      // When BLE is off nothing advances; the user has to tap again after enabling it.
      if(Application.getScannerService().isBLEAvailable())
         moveToStep(new AddNewDeviceStep2());
      else
      {
         // The dialog appears only while the step is attached and has an activity; otherwise the
         // tap is ignored.
         if((getContext() != null) && isVisible())
         {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle(R.string.turn_ble_on_title);
            builder.setMessage(R.string.turn_ble_on_body);
            builder.setNegativeButton(R.string.settings, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  startSettings();
               }
            });
            // OK has no listener, so it only closes the dialog.
            builder.setPositiveButton(R.string.ok, null);

            final AlertDialog alertDialog = builder.create();
            alertDialog.getWindow().setDimAmount(0.3f);
            alertDialog.show();
         }
      }
   }

   private void startSettings()
   {
      // This check only requires the step to be attached; the launch itself goes through the
      // application context.
      if(getContext() != null)
      {
         final Intent intentOpenBluetoothSettings = new Intent();
         // NEW_TASK is required because the activity is started from the application context
         // rather than from an Activity.
         intentOpenBluetoothSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         intentOpenBluetoothSettings.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
         Application.getSharedContext().startActivity(intentOpenBluetoothSettings);
      }
   }
}
