/*
 * Install step that shows the rocker or toggle picture and offers help or a light test, at 60%
 * progress. Continue explains which way the light will change. Confirming sends an off/on command
 * through BLECoordinator.setOffOn while a HUD is shown. On success, the flow moves to
 * AddNewDeviceStep11 with the same type, light state and device; on failure, an error dialog
 * offers a retry. While attached, the step also listens to the scanner and refreshes the device's
 * mapped data whenever an advertisement with the same address arrives.
 */
package com.velravan.views;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravan.Application;
import com.velravan.CommonActivity;
import com.velravan.R;
import com.velravan.model.BLECoordinator;
import com.velravan.model.BLEDevice;
import com.velravan.model.BLEHolder;
import com.velravan.model.BLEList;
import com.velravan.model.BlockButton;
import com.velravan.model.IValueListener;
import com.velravan.model.Utils;
import com.velravan.popover.AddNewDevice;
import com.velravan.popover.HUD;
import com.velravan.services.listeners.ScannerListener;
import com.wnafee.vector.compat.VectorDrawable;

import java.util.UUID;

public class AddNewDeviceStep10 extends AddNewDeviceStep implements ScannerListener
{
   private static final String TAG = "SWM_" + AddNewDeviceStep10.class.getSimpleName();

   /**
    * onStop clears anything queued on this handler under mToken.
    */
   private final Handler mHandler = new Handler(Looper.getMainLooper());
   private final UUID mToken = UUID.randomUUID();

   //////////

   private boolean mLightIsOn = false;

   /**
    * The device being added. onNewDeviceFound refreshes its data from scan results while the step
    * is shown.
    */
   private BLEDevice mDevice = null;

   /**
    * Holds at most one progress HUD; showHUD and hideHUD keep this field in step with what is on
    * screen.
    */
   private HUD mHUD = null;

   /////////////////////////////

   public AddNewDeviceStep10(Utils.Type type, boolean lightIsOn, BLEDevice device)
   {
      super(type);

      mLightIsOn = lightIsOn;
      mDevice = device;
   }

   @Override
   public View onCreateView(Context cxt, LayoutInflater inflater, ViewGroup container)
   {
      final View view = inflater.inflate(R.layout.add_device_step_10, container, false);

      try
      {
         final ImageView image = view.findViewById(R.id.image);
         if(getType() == Utils.Type.TOGGLE)
            image.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_install_toggle));
         else
            image.setImageDrawable(VectorDrawable.getDrawable(cxt, R.drawable.vec_install_rocker));

         final TextView main = view.findViewById(R.id.text);
         main.setTypeface(Typeface.createFromAsset(cxt.getAssets(), "roboto_thin"));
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
      return new ButtonsBlock(cxt, new BlockButton(cxt.getString(R.string.help), new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            try
            {
               final Intent intent = new Intent(Intent.ACTION_VIEW).
                       setData(Uri.parse("http://www.device-help.example/"));
               getContext().startActivity(intent);
            }
            catch(Exception ex)
            {
               ex.printStackTrace();
            }
         }
      }),
              new BlockButton(cxt.getString(R.string.continue_str), new View.OnClickListener()
              {
                 @Override
                 public void onClick(View v)
                 {
                    showNotification();
                 }
              }));
   }

   @Override
   public float progress()
   {
      return 0.60f;
   }

   @Override
   public void onStart(AddNewDevice root)
   {
      super.onStart(root);

      // Scan results are received only while attached; onStop removes the listener.
      Application.getScannerService().addListener(this);
   }

   @Override
   public void onStop(AddNewDevice root)
   {
      super.onStop(root);

      Application.getScannerService().removeListener(this);

      mHandler.removeCallbacksAndMessages(mToken);

      // Leaving the step closes any HUD still shown, for example while a toggle request is still
      // pending.
      hideHUD();
   }

   private void showNotification()
   {
      if(getContext() != null)
      {
         // The message depends on the light state passed in, telling the user which way the light
         // is about to change.
         final int id = (mLightIsOn)? R.string.light_will_off_on : R.string.light_will_on_off;

         final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
         builder.setCancelable(false);
         builder.setTitle(R.string.test_velravan);
         builder.setMessage(id);
         builder.setPositiveButton(R.string.got_id, new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               toggleLight();
            }
         });

         final AlertDialog alertDialog = builder.create();
         alertDialog.getWindow().setDimAmount(0.3f);
         alertDialog.show();
      }
   }

   private void toggleLight()
   {
      // Field values are copied so that the callback and the next step see the state as it was
      // when the request was made.
      final BLEDevice device = mDevice;
      final boolean lightState = mLightIsOn;
      final Activity activity = getContext();
      // A null or empty address, or a detached step, goes straight to the error dialog.
      if((device != null) && (device.address != null) && (device.address.length() > 0)
              && (activity != null))
      {
         // When the activity's BLE check returns false, nothing else happens here.
         if(((CommonActivity)activity).checkBleAndShowAlert())
         {
            showHUD();

            // On success the same light state is passed on to AddNewDeviceStep11, which asks the
            // user about the light.
            BLECoordinator.setOffOn(device, lightState, new IValueListener()
            {
               @Override
               public void onAuthFailed()
               {
                  hideHUD();

                  // An auth failure hides the HUD and shows an alert whenever an activity is
                  // reachable, without checking visibility.
                  if(getContext() != null)
                     Utils.showAlert(getContext(), R.string.error, R.string.auth_error_small);
               }

               @Override
               public void onFinish(boolean isSuccessful)
               {
                  // Results arriving after the step was stopped are dropped; onStop has already
                  // closed the HUD.
                  if(isVisible())
                  {
                     if(isSuccessful)
                     {
                        hideHUD();

                        moveToStep(new AddNewDeviceStep11(getType(), lightState, device));
                     }
                     else
                        showError();
                  }
               }
            });
         }
      }
      else
         showError();
   }

   private void showError()
   {
      hideHUD();

      if(getContext() != null)
      {
         final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
         builder.setCancelable(false);
         builder.setTitle(R.string.error);
         // The message depends on whether the device currently reports being in range.
         builder.setMessage((mDevice.inRange())? R.string.velravan_is_busy : R.string.cant_perform_operation);
         builder.setNegativeButton(R.string.hide, null);
         // Retry runs the whole toggle again, including the BLE check and a fresh HUD.
         builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               toggleLight();
            }
         });

         final AlertDialog alertDialog = builder.create();
         alertDialog.getWindow().setDimAmount(0.3f);
         alertDialog.show();
      }
   }

   private long calcTimeOut(BLEDevice device)
   {
      // Returns the remaining validity of the last mapping. With a calculated timeout of 10000 ms
      // and a mapping 4000 ms old, it returns 6000; at 12000 ms old it returns -1. Exactly at the
      // timeout it returns 0, not -1.
      long elapsed = System.currentTimeMillis() - device.getMapTime();
      return ((elapsed > device.getCalculatedTimeOut())? -1 : device.getCalculatedTimeOut() - elapsed);
   }

   @Override
   public void onNewDeviceFound(BLEHolder holder)
   {
      // Addresses are compared ignoring case. Holders that do not match still lead to the range
      // check below.
      if((holder != null) && mDevice.address.equalsIgnoreCase(holder.address))
      {
         mDevice.mapFromRealDevice(holder);

         Log.i(TAG, "Mapping from: " + holder);
      }
      if(calcTimeOut(mDevice) < 0)
      {
         // Being out of range is only logged; the flow is not changed.
         Log.i(TAG, "Device is out of range");
      }
   }

   @Override
   public void onDeviceUpdated(BLEDevice device)
   {
   }

   @Override
   public void onDevicesOutOfRange(BLEList devices)
   {
   }

   @Override
   public void onDFUDevice(BluetoothDevice device)
   {
   }

   @Override
   public void onScanStarted()
   {
   }

   private void showHUD()
   {
      // Any earlier HUD is closed first, so repeated attempts never stack HUDs.
      if(mHUD != null)
      {
         mHUD.dismiss();
         mHUD = null;
      }

      if(getContext() != null)
         mHUD = HUD.show(getContext());
   }

   private void hideHUD()
   {
      if(mHUD != null)
      {
         mHUD.dismiss();
         mHUD = null;
      }
   }
}
