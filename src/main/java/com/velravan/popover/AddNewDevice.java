/*
 * Runs a multi-step add-device flow inside a dialog fragment whose window fades between two
 * gradient backgrounds. onCreateView inflates a root layout with a step container, bottom button
 * block, progress bar, back and close icons, then hands the first step to showStep; later steps
 * come through the same method. Each step supplies its content view, buttons, progress value,
 * background mode, fullscreen flag and back handler, and the fragment relays its own onStart and
 * onStop to whichever step is current. The dismiss, cancel and state-loss dismiss routes each call
 * the listener's exit, and deliverDevice reports a found device through deviceAdded before closing
 * through the state-loss route.
 */
package com.velravan.popover;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.velravan.Application;
import com.velravan.R;
import com.velravan.model.BLEDevice;
import com.velravan.model.Utils;
import com.velravan.views.AddNewDeviceStep;
import com.velravan.views.AddNewDeviceStep1;
import com.velravan.views.ButtonsBlock;
import com.velravan.views.ProgressBar;

public class AddNewDevice extends DialogFragment {

	private static final String TAG = "SWM_" + AddNewDevice.class.getSimpleName();
	private RelativeLayout mContainer;
	private RelativeLayout mButtons;
	private Listener mListener;
	private ProgressBar mProgress;
	/**
	 * The step on screen; it receives back-icon clicks and the fragment's onStart and onStop.
	 */
	private AddNewDeviceStep mCurrentStep;
	private ImageView mBackButton;
	/**
	 * Layer 0 holds the dark gradient and layer 1 the light one; stays null if building them
	 * failed, and showStep then skips every fade.
	 */
	private TransitionDrawable mBackground;
	// True once the background has faded to its second layer
	private boolean mSecondBackground;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// The window title feature must be requested here, before the dialog receives any content.
		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final Window w = dialog.getWindow();
		w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// Coloring the status bar needs API 21 and the flag that lets the window draw the system
		// bar background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(getResources().getColor(R.color.statusBarColorAddNewDevice));
		}
		// A failure here leaves the theme's window background and mBackground null, so no step can
		// change the background.
		try {
			Drawable[] backgrounds = new Drawable[2];
			backgrounds[0] = Utils.getGradient(getActivity(), Utils.MODE_DARK);
			backgrounds[1] = Utils.getGradient(getActivity(), Utils.MODE_LIGHT);
			mBackground = new TransitionDrawable(backgrounds);
			w.setBackgroundDrawable(mBackground);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style has to be set in onCreate, before the dialog is built, for it to take effect.
		setStyle(STYLE_NO_TITLE, R.style.ThemeWithAnimation);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.add_device_root, container, false);
		mContainer = v.findViewById(R.id.step_container);
		mButtons = v.findViewById(R.id.bottom_block);
		mProgress = v.findViewById(R.id.progress);
		mBackButton = v.findViewById(R.id.back);

		// A failure here leaves the icons without images or click handling, but the first step is
		// still shown.
		try {
			final ImageView close = v.findViewById(R.id.close);
			close.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.cancel_white, null));
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Closing goes through dismissAllowingStateLoss, so the scanner restart and
					// the exit callback run here too.
					dismissAllowingStateLoss();
				}
			});
			mBackButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.back_white, null));
			mBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					if (mCurrentStep != null) {
						mCurrentStep.onBackClick();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Callbacks are off because the fragment's own onStart later calls onStart on the step
		// stored here, so the first step starts once.
		showStep(new AddNewDeviceStep1(), false);
		return v;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mCurrentStep != null) {
			mCurrentStep.onStop(this);
		}
	}

	@Override
	public void dismiss() {
		// The listener's exit is guarded separately, so an error thrown by it still lets the
		// dialog close.
		try {
			try {
				if (mListener != null) {
					mListener.exit();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		try {
			if (mListener != null) {
				mListener.exit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onCancel(dialog);
	}

	@Override
	public void dismissAllowingStateLoss() {
		Log.i(TAG, "dismissAllowingStateLoss()");
		// The scanner is soft-started before the listener hears exit, and a failure there is
		// logged without stopping the close.
		try {
			Application.getScannerService().softStart();
		} catch (Exception e) {
			Log.e(TAG, "Start Scanner problem", e);
		}
		try {
			if (mListener != null) {
				mListener.exit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			super.dismissAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		try {
			super.onStart();
			if (mCurrentStep != null) {
				mCurrentStep.onStart(this);
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	public void deliverDevice(final BLEDevice device) {
		// A null device skips deviceAdded but still closes the dialog, so the listener then sees
		// only exit.
		if (mListener != null && device != null) {
			mListener.deviceAdded(this, device);
		}
		dismissAllowingStateLoss();
	}

	public void setListener(final Listener listener) {
		this.mListener = listener;
	}

	public Listener getListener() {
		return this.mListener;
	}

	/**
	 * Returns false and changes nothing if there is no activity, the step is null or the root
	 * views are not yet inflated; otherwise the step replaces the current one and true is
	 * returned.
	 */
	public boolean showStep(final AddNewDeviceStep step, final boolean callCallbacks) {
		try {
			if (getActivity() != null && step != null && mContainer != null && mButtons != null && mProgress != null) {
				final LayoutInflater inf = getActivity().getLayoutInflater();
				// The new step's views are built before the old ones are cleared, so a step that
				// throws here leaves the previous screen in place.
				final View v = step.onCreateView(getActivity(), inf, mContainer);
				final ButtonsBlock btn = step.onCreateButtons(getActivity());
				if (mContainer != null) {
					mContainer.removeAllViews();
				}
				if (mButtons != null) {
					mButtons.removeAllViews();
				}

				// With callCallbacks false the previous step gets no onStop; it is simply
				// replaced.
				if (mCurrentStep != null && callCallbacks) {
					mCurrentStep.onStop(this);
					mCurrentStep = null;
				}

				try {
					if (mBackground != null) {
						// 1 and 3 match the gradients used for the two transition layers
						final int mode = step.screenBackground();
						if (mode == Utils.MODE_DARK) {
							// A value of 1 fades back to layer 0 and 3 fades to layer 1, each over
							// 300 ms, only when another layer shows. Any other value leaves the
							// background as it is.
							if (mSecondBackground) mBackground.reverseTransition(300);
							mSecondBackground = false;
						} else if (mode == Utils.MODE_LIGHT) {
							if (!mSecondBackground) mBackground.startTransition(300);
							mSecondBackground = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				mProgress.setValue(step.progress());
				if (v != null) {
					// A view that still has a parent would make addView throw, so it is detached
					// first.
					if (v.getParent() != null) {
						((ViewGroup) v.getParent()).removeView(v);
					}
					mContainer.addView(v);
				}
				if (btn != null) {
					if (btn.getParent() != null) {
						((ViewGroup) btn.getParent()).removeView(btn);
					}
					mButtons.addView(btn, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT));
				}

				// A fullscreen step hides the button block and the progress bar, leaving only its
				// content.
				final boolean isfullscreen = step.isFullscreen();
				mButtons.setVisibility(isfullscreen ? View.GONE : View.VISIBLE);
				mProgress.setVisibility(isfullscreen ? View.GONE : View.VISIBLE);
				// The back icon shows only for steps that return a back listener.
				mBackButton.setVisibility(step.getOnBackClickListener() != null ? View.VISIBLE : View.GONE);
				mCurrentStep = step;
				// onStart runs after the step is stored, so anything it does through the fragment
				// sees it as current.
				if (callCallbacks) {
					mCurrentStep.onStart(this);
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * When a device is delivered, deviceAdded is called before exit.
	 */
	public interface Listener {

		void deviceAdded(final AddNewDevice dialog, final BLEDevice device);

		void exit();
	}
}
