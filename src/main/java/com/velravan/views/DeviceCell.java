/*
 * A list row for one BLE device that shows its name, icon, a low-battery badge and an arrow, each
 * in its own BlurView. setDevice blurs the name, icon and badge when the device is out of range or
 * Bluetooth is off. It blurs them all and disables the badge tap when the device has been reset.
 * To avoid needless redraws it caches the last name and icon shown. Taps on the row and the arrow,
 * and long presses, are forwarded to the Listener set on the cell, and tapping the badge opens a
 * low-battery dialog.
 */
package com.velravan.views;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravan.Application;
import com.velravan.R;
import com.velravan.model.BLEDevice;
import com.velravan.model.IconFactory;
import com.wnafee.vector.compat.VectorDrawable;

public class DeviceCell extends BlurView {

	/*STATIC*/
	
	public interface Listener {
		void onArrowTapped(DeviceCell cell);
		void onLighTapped(DeviceCell cell);
		void onLongTapped(DeviceCell cell);
	}
	
	/*MEMBERS*/

	private int mUsedIcon = -1;
	/**
	 * Starts as null, and two nulls compare equal, so a device without a name leaves the text
	 * untouched on the first setDevice.
	 */
	private String mUsedName;
	
	private BlurView mIconBlock;
	private ImageView mIcon;
	private TextView mName;
	private ImageView battery;
	private BlurView mTextBlock;
	private BlurView mLevel;
	/**
	 * Kept so that setDevice can reattach it after a reset device has cleared the badge's
	 * listener.
	 */
	private OnClickListener mBatteryListener;

	private BLEDevice mDevice;
	private Listener mListener;
	private BlurView mArrow;

	/*LIFE CYCLE*/
	
	public DeviceCell(Context context) {
		super(context);
		init(context);
	}
	
	public DeviceCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public DeviceCell(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		// Attaches the row_device children directly to this cell, so the findViewById calls below
		// find them among its children.
		LayoutInflater.from(context).inflate(R.layout.row_device, this, true);
		
		mLevel = findViewById(R.id.battery_level_box);
		mLevel.setOnClickListener(mBatteryListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				showBatteryInfo();
			}
		});
		battery = findViewById(R.id.battery_level);
		battery.setImageDrawable(VectorDrawable.getDrawable(getContext(), R.drawable.vec_low_battery));
		mName = findViewById(R.id.device_name);
		mTextBlock = findViewById(R.id.title_block);
		mIcon = findViewById(R.id.device_icon);
		mIconBlock = findViewById(R.id.icon_block);
		ImageView arrImage = findViewById(R.id.arrow);
		arrImage.setImageDrawable(VectorDrawable.getDrawable(getContext(), R.drawable.vec_arrow_middle));
		mArrow = findViewById(R.id.arrow_box);
		mArrow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if( mListener != null ) {
					mListener.onArrowTapped(DeviceCell.this);
				}
			}
		});
		// AbsListView params let the cell be used as a row in a list view.
		setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if( mListener != null ) {
					mListener.onLighTapped(DeviceCell.this);
				}
			}
		});
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if( mListener != null ) {
					mListener.onLongTapped(DeviceCell.this);
				}
				// Returning true consumes the long press, so a normal click does not also fire.
				return true;
			}
		});
		
	}
	
	/*SERVICE*/

	public boolean compareNames(String name1, String name2) {
		// Two nulls are equal, null against a non-null is not, and otherwise the names are
		// compared ignoring case, so "Lamp" matches "LAMP".
		return (name1 == null && name2 == null) || (name1 != null && name1.equalsIgnoreCase(name2)) || (name2 != null && name2.equalsIgnoreCase(name1));
	}

	private void showBatteryInfo() {
		if( getContext() != null ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setCancelable(false);
			builder.setTitle(R.string.battery_low);
			builder.setMessage(R.string.battery_low_body);
			builder.setPositiveButton(R.string.got_id, null);
			AlertDialog dialog = builder.create();
			dialog.getWindow().setDimAmount(0.3f);
			dialog.show();
		}
	}

	/*SETUP*/

	public void setDevice(final BLEDevice device) {
		mDevice = device;
		
		boolean needRedraw = false;
		// A device counts as in range only if it is non-null, reports inRange() and Bluetooth is
		// on; a null device counts as out of range.
		boolean newInRange = mDevice != null && mDevice.inRange() && Application.isBluetoothOn();

		if( mLevel != null ) {
			if( mDevice != null && mDevice.isReseted() ) {
				mLevel.setVisibility(View.GONE);
			} else if( mDevice != null && mDevice.battery <= 3 ) {
				mLevel.setVisibility(View.VISIBLE);
				// A reset device shown before in this cell took the listener away.
				mLevel.setOnClickListener(mBatteryListener);
				// A blurred badge means out of range, so the state is wrong exactly when isBlur()
				// equals newInRange; for example, in range while blurred calls setBlur(false).
				if( mLevel.isBlur() == newInRange ) {
					mLevel.setBlur(!newInRange);
				}
			} else {
				mLevel.setVisibility(View.GONE);
			}
		}
		
		final String newName = mDevice != null ? mDevice.name : null;
		if( mName != null && !compareNames(mUsedName, newName) ) {
			mUsedName = newName;
			mName.setText(mUsedName);
			needRedraw = true;
		}
		if( mTextBlock != null ) {
			// A changed name forces setBlur even when the blur state is already right, because
			// setBlur also invalidates and so repaints the new text.
			if( needRedraw || mTextBlock.isBlur() == newInRange ) {
				mTextBlock.setBlur(!newInRange);
			}
		}
		// Reset so that a name change does not force a redraw of the icon block.
		needRedraw = false;
		
		final int newIcon;
		// Reset devices always get the off icon, whatever their on-state.
		if( mDevice != null && mDevice.isReseted() ) {
			newIcon = IconFactory.getOffIconFromDevice(mDevice);
		} else {
			newIcon = IconFactory.getOnOffIconFromDevice(mDevice);
		}
		if( mIcon != null && mUsedIcon != newIcon ) {
			mUsedIcon = newIcon;
			// Only a positive resource id is loaded; 0 or below clears the image.
			mIcon.setImageDrawable(mUsedIcon > 0 ? VectorDrawable.getDrawable(getContext(), mUsedIcon) : null);
			needRedraw = true;
		}
		if( mIconBlock != null ) {
			if( needRedraw || mIconBlock.isBlur() == newInRange ) {
				mIconBlock.setBlur(!newInRange);
			}
		}
		
		// The arrow is never blurred, so it stays tappable-looking in every state.
		mArrow.setBlur(false);
		// Applied after the range logic so that a reset device ends up fully blurred even when it
		// is in range.
		if( mDevice != null && mDevice.isReseted() ) {
			mIconBlock.setBlur(true);
			mTextBlock.setBlur(true);
			mLevel.setBlur(true);
			mLevel.setOnClickListener(null);
		}
	}
	
	public BLEDevice getDevice() {
		return mDevice;
	}

	public void setListener(Listener value) {
		mListener = value;
	}

	public Listener getListener() {
		return mListener;
	}
	
}
