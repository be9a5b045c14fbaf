/*
 * A selectable tile that holds either a centred text label or a centred image, plus a check mark
 * on the right. setActive switches it between states. Active gives the chosen background, a bold
 * font or the active image, and a visible check. Inactive gives no background, a regular font or
 * the inactive image, and a hidden check. setImage and setActiveBackgroundID store their values
 * and reapply the current state, so the change shows at once.
 */
package com.velravan.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velravan.R;
import com.wnafee.vector.compat.VectorDrawable;

public class DeviceTypeView extends RelativeLayout {
	
	private ImageView mMainImage = null;
	private ImageView mImageView = null;
	private TextView mTextView = null;
	private boolean mIsActive = false;
	/**
	 * −1 means that no image has been given; only ids greater than 0 are applied to the main
	 * image.
	 */
	private int mImgResAct = -1;
	private int mImgResInAct = -1;
	/**
	 * Used while active; if it is set to 0 or below, setActive falls back to bg_type.
	 */
	private int mActiveBGId = R.drawable.bg_type;
	
	public DeviceTypeView(Context context) {
		this(context, true);
	}

	/**
	 * isText picks the content, so exactly one of mTextView and mMainImage is created and the
	 * other stays null.
	 */
	public DeviceTypeView(Context context, boolean isText) {
		super(context);
		init(context, isText);
	}
	
	private void init(Context ctx, boolean isText) {
		if( isText ) {
			mTextView = new TextView(ctx);
			mTextView.setTextSize(21f);
			mTextView.setTextColor(Color.WHITE);
			mTextView.setGravity(Gravity.CENTER);
			mTextView.setBackgroundColor(Color.TRANSPARENT);
			addView(mTextView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else {
			mMainImage = new ImageView(ctx);
			mMainImage.setScaleType(ImageView.ScaleType.CENTER);
			addView(mMainImage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		
		mImageView = new ImageView(ctx);
		mImageView.setBackgroundColor(Color.TRANSPARENT);
		mImageView.setImageDrawable(VectorDrawable.getDrawable(ctx, R.drawable.vec_check));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.rightMargin = (int) ctx.getResources().getDimension(R.dimen.check_margin_right);
		addView(mImageView, params);

		// Starts inactive: no background, a regular font and a hidden check mark.
		setActive(mIsActive);
	}
	
	public void setActive(boolean active) {
		// mImageView is set in init before this first call, so the guard passes for every
		// constructed view.
		if( mImageView != null ) {
			mIsActive = active;
			if( mIsActive ) {
				if( mActiveBGId > 0 ) {
					setBackgroundResource(mActiveBGId);
				} else {
					setBackgroundResource(R.drawable.bg_type);
				}
				if( mTextView != null ) {
					mTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "helvetica_neue_bold"));
				} else if( mMainImage != null && mImgResAct > 0 ) {
					mMainImage.setImageDrawable(VectorDrawable.getDrawable(getContext(), mImgResAct));
				}
				mImageView.setVisibility(View.VISIBLE);
			} else {
				// Clears the whole background, not only the one set while active.
				setBackground(null);
				if( mTextView != null ) {
					mTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "roboto_regular"));
				} else if( mMainImage != null && mImgResInAct > 0 ) {
					mMainImage.setImageDrawable(VectorDrawable.getDrawable(getContext(), mImgResInAct));
				}
				mImageView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Does nothing for an image tile.
	 */
	public void setText(int id) {
		if( mTextView != null ) {
			mTextView.setText(id);
		}
	}
	
	public String getText() {
		// An image tile, or missing text, yields an empty string, never null.
		return mTextView != null && mTextView.getText() != null ? mTextView.getText().toString() : "";
	}
	
	public void setImage(int activeID, int inactiveID) {
		mImgResAct = activeID;
		mImgResInAct = inactiveID;
		// Reapplies the current state, so the matching image appears without a setActive call.
		setActive(mIsActive);
	}
	
	public void setActiveBackgroundID(int id) {
		mActiveBGId  = id;
		setActive(mIsActive);
	}

}
