/*
 * Base class for one page of the add-device flow, which is hosted by an AddNewDevice root. The
 * root hands itself to the step in onStart and takes it back in onStop. While the step is attached
 * it can reach the root's activity, move to another step, deliver a found device or dismiss the
 * whole flow; once detached, each of these does nothing. Subclasses supply their view, button
 * block and progress fraction, and may override the fullscreen, background and back-click hooks.
 */
package com.velravan.views;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velravan.model.BLEDevice;
import com.velravan.model.Utils;
import com.velravan.popover.AddNewDevice;

public abstract class AddNewDeviceStep
{
   /**
    * Set only between onStart and onStop. Null means the step is not shown, which is what
    * isVisible reports.
    */
   private AddNewDevice mRoot = null;

   private Utils.Type mType = Utils.Type.NONE;

   /////////////////////////////

   public AddNewDeviceStep(Utils.Type type)
   {
      // A null type leaves NONE in place, so getType never returns null.
      if(type != null)
         mType = type;
   }

   public AddNewDeviceStep()
   {
      this(Utils.Type.NONE);
   }

   /////////////////////////////

   public Activity getContext()
   {
      return ((mRoot != null) && (mRoot.getActivity() != null))? mRoot.getActivity() : null;
   }

   public void dismiss()
   {
      try
      {
         // dismissAllowingStateLoss lets the dialog close even after the activity has saved its
         // state. Any exception is logged and swallowed.
         if(mRoot != null)
            mRoot.dismissAllowingStateLoss();
      }
      catch(Exception ex)
      {
         ex.printStackTrace();
      }
   }

   ///////////////////////////////////////////////////////

   public void onStop(AddNewDevice root)
   {
      // Only the root that started this step can detach it, so a late stop from another root
      // leaves the current link alone.
      if((mRoot != null) && mRoot.equals(root))
         mRoot = null;
   }

   public boolean isVisible()
   {
      return (mRoot != null);
   }

   void deliverDevice(BLEDevice device)
   {
      if(mRoot != null)
         mRoot.deliverDevice(device);
   }

   public void onStart(AddNewDevice root)
   {
      mRoot = root;
   }

   public boolean moveToStep(AddNewDeviceStep step)
   {
      // Returns false when detached; otherwise returns whatever the root's showStep reports.
      return (mRoot != null)&&mRoot.showStep(step, true);
   }

   ///////////////////////////////////////////////////////

   public abstract ButtonsBlock onCreateButtons(Context cxt);

   public abstract View onCreateView(Context context, LayoutInflater inflater,
                                     ViewGroup container);

   ///////////////////////////////

   public boolean isFullscreen()
   {
      return false;
   }

   public int screenBackground()
   {
      // -1 means no background mode is requested. Subclasses return Utils.MODE_LIGHT or
      // Utils.MODE_DARK instead.
      return -1;
   }

   public abstract float progress();

   ///////////////////////////////////////////////////////

   public Utils.Type getType()
   {
      return mType;
   }

   ///////////////////////////////////////////////////////

   public boolean onBackClick()
   {
      OnBackClickListener listener = getOnBackClickListener();

      // Returns false when the subclass supplies no listener; otherwise returns the listener's
      // answer.
      return ((listener != null) && listener.onClick());
   }

   public OnBackClickListener getOnBackClickListener()
   {
      return null;
   }

   ///////////////////////////////////////////////////////

   protected interface OnBackClickListener
   {
      boolean onClick();
   }
}
