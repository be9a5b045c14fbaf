/*
 * Guides the user through removing and then re-installing an adapter, on a dark background at 76%
 * progress. Each of the two sub-steps shows a text and a pair of hint images that flip on a
 * main-thread timer. Continue advances from the first sub-step to the second, then on to
 * AddNewDeviceStep7 with the same device. The first time the step is attached it also shows a
 * one-off notice dialog. All timer callbacks share one token, so every restart and onStop cancels
 * any pending tick.
 */
package com.velravan.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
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
import com.velravan.popover.AddNewDevice;
import com.wnafee.vector.compat.VectorDrawable;

import java.util.UUID;

public class AddNewDeviceStep12 extends AddNewDeviceStep
{
   private static final String TAG = "SWM_" + AddNewDeviceStep12.class.getSimpleName();

   private final Handler mHandler = new Handler(Looper.getMainLooper());
   /**
    * Every tick is posted with this token, so removing by token cancels exactly this step's timer.
    */
   private final UUID mToken = UUID.randomUUID();

   //////////

   private BLEDevice mDevice = null;

   /**
    * Sub-step index: 0 shows the remove text, 1 shows the install text, and reaching 2 leaves the
    * step.
    */
   private int mStep = 0;

   /**
    * Kept so that update and tick can reach the views; null until onCreateView runs.
    */
   private View mView = null;

   /**
    * Makes the notice dialog appear only on the first onStart, even if the step is started again
    * later.
    */
   private boolean mFirst = true;

   /**
    * Drawable ids for the two animation frames. -1 means not set, and tick skips any id that is
    * not positive.
    */
   private int mCrntID = -1, mNextID = -1, mCrntTopID = -1, mNextTopID = -1;

   /////////////////////////////

   public AddNewDeviceStep12(Utils.Type type, BLEDevice device)
   {
      super(type);

      mDevice = device;
   }

   /////////////////////////////

   @Override
   public View onCreateView(Context ctx, LayoutInflater inflater, ViewGroup container)
   {
      mView = inflater.inflate(R.layout.add_device_step_12, container, false);

      final TextView main = mView.findViewById(R.id.text);
      main.setTypeface(Typeface.createFromAsset(ctx.getAssets(), "roboto_thin"));
      // Restores the current sub-step when the view is re-created, which also restarts the
      // animation.
      update(mStep);

      Log.i(TAG, "Created...");

      return mView;
   }

   @Override
   public void onStart(AddNewDevice root)
   {
      super.onStart(root);

      if(mFirst)
      {
         mFirst = false;

         final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
         builder.setCancelable(false);
         builder.setTitle(R.string.notification);
         builder.setMessage(R.string.before_retry);
         builder.setPositiveButton(R.string.got_id, null);

         final AlertDialog alertDialog = builder.create();
         alertDialog.getWindow().setDimAmount(0.3f);
         alertDialog.show();
      }
   }

   @Override
   public void onStop(AddNewDevice root)
   {
      super.onStop(root);

      // Stops the animation loop. It restarts only when update runs again, for example when the
      // view is re-created.
      mHandler.removeCallbacksAndMessages(mToken);
   }

   // Alternates between the current and next hint images every 500 ms
   private void tick(final boolean side)
   {
      try
      {
         if(mView != null)
         {
            final Context ctx = mView.getContext();

            final ImageView bot = mView.findViewById(R.id.image);
            final ImageView top = mView.findViewById(R.id.image_top);

            final int botID = (side)? mCrntID : mNextID;
            final int topID = (side)? mCrntTopID : mNextTopID;

            // Unset ids or missing views are skipped, but the next tick is still scheduled.
            if((botID > 0) && (bot != null))
               bot.setImageDrawable(VectorDrawable.getDrawable(ctx, botID));

            if((topID > 0) && (top != null))
               top.setImageDrawable(VectorDrawable.getDrawable(ctx, topID));
         }

         // Clearing before posting keeps a single pending tick, so calling tick from update while
         // a loop is running never starts a second loop.
         mHandler.removeCallbacksAndMessages(mToken);
         mHandler.postAtTime(new Runnable()
         {
            @Override
            public void run()
            {
               // Each run flips the side: true shows the current pair and false shows the next
               // pair.
               tick(!side);
            }
         }, mToken, SystemClock.uptimeMillis() + 500);
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
   }

   private void update(int step)
   {
      try
      {
         mStep = step;

         if(mView != null)
         {
            final TextView main = mView.findViewById(R.id.text);

            // Only 0 and 1 set images and text; any other value leaves the view unchanged.
            switch(mStep)
            {
               case 0:
                  mCrntID = R.drawable.vec_hint_1;
                  mCrntTopID = R.drawable.vec_hint_top_1;
                  mNextID = R.drawable.vec_hint_2;
                  mNextTopID = R.drawable.vec_hint_top_2;
                  main.setText(R.string.remove_adapter);
                  // Starts the loop on the current pair; the first flip to the next pair comes 500
                  // ms later.
                  tick(true);
                  break;
               case 1:
                  mCrntID = R.drawable.vec_hint_3;
                  mCrntTopID = R.drawable.vec_hint_top_3;
                  mNextID = R.drawable.vec_hint_4;
                  mNextTopID = R.drawable.vec_hint_top_4;
                  main.setText(R.string.install_adapter);
                  tick(true);
                  break;
            }
         }
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
   }

   @Override
   public ButtonsBlock onCreateButtons(Context ctx)
   {
      return new ButtonsBlock(ctx, new BlockButton(ctx.getString(R.string.help), new View.OnClickListener()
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
              new BlockButton(ctx.getString(R.string.continue_str), new View.OnClickListener()
              {
                 @Override
                 public void onClick(View v)
                 {
                    // Trace: from 0, one tap gives 1 and shows the install hint; a second tap
                    // gives 2 and moves to step 7.
                    mStep++;
                    if(mStep >= 2)
                       moveToStep(new AddNewDeviceStep7(getType(), mDevice));
                    else
                       update(mStep);
                 }
              }));
   }

   @Override
   public int screenBackground()
   {
      return Utils.MODE_DARK;
   }

   @Override
   public float progress()
   {
      return 0.76f;
   }
}
