/*
 * A RelativeLayout that, when blur is switched on, draws its children blurred rather than sharp.
 * The RenderScript context and blur script are created by every constructor and again on attach,
 * and are destroyed on detach. dispatchDraw blurs only while blur is on and both objects exist;
 * otherwise it draws normally. Blurring draws the children into a half-size bitmap, blurs it and
 * paints it back at twice the scale.
 */
package com.velravan.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BlurView extends RelativeLayout {
	
	/**
	 * Off by default, so a new view draws its children sharp until setBlur(true).
	 */
	private boolean mIsBlur = false;
	private Paint mPaint = new Paint();
	private RenderScript mRenderScript;
	private ScriptIntrinsicBlur mBlurScript;

	public BlurView(Context context) {
		super(context);
		init();
	}
	
	public BlurView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public BlurView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		// The null checks stop onAttachedToWindow from making a second context when the
		// constructor already made one; after a detach they let a reattach create fresh ones.
		if( mRenderScript == null ) {
			mRenderScript = RenderScript.create(getContext());
		}
		if( mBlurScript == null ) {
			mBlurScript = ScriptIntrinsicBlur.create(mRenderScript, Element.U8_4(mRenderScript));
			// The radius applies to the half-size bitmap, so in view pixels the blur spreads about
			// twice as far.
			mBlurScript.setRadius(5f);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		init();
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if( mRenderScript != null ) {
			mRenderScript.destroy();
			mRenderScript = null;
		}
		// With both fields null, dispatchDraw takes the plain path until the view is attached
		// again.
		mBlurScript = null;
	}

    @Override
    protected void dispatchDraw(Canvas canvas) {
    	if( isBlur() && mBlurScript != null && mRenderScript != null ) {
	        float scale = 2;
	        int width = getMeasuredWidth();
	        int height = getMeasuredHeight();
	        // Integer truncation: a 301×200 view gives a 150×100 bitmap, so the odd last column is
	        // lost when scaled back.
	        Bitmap inputBitmap = Bitmap.createBitmap((int) (width / scale), (int) (height / scale), Bitmap.Config.ARGB_8888);
	        Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);
	        Canvas inputCanvas = new Canvas(inputBitmap);
	        // Scaling by 0.5 lets children draw at their normal coordinates and land in the
	        // half-size bitmap.
	        inputCanvas.scale(1/scale, 1/scale);

        	final Allocation blurInput = Allocation.createFromBitmap(mRenderScript, inputBitmap);
        	final Allocation blurOutput = Allocation.createTyped(mRenderScript, blurInput.getType());
            
            // draw the children at half size, blur them, then draw the result scaled back up
            super.dispatchDraw(inputCanvas);

        	// The allocation was made from the bitmap before the children were drawn, so it must
        	// be refreshed with the drawn pixels before blurring.
        	blurInput.copyFrom(inputBitmap);
        	mBlurScript.setInput(blurInput);
        	mBlurScript.forEach(blurOutput);
        	blurOutput.copyTo(outputBitmap);
        	// Both allocations are created and destroyed on every frame, so nothing is held
        	// between draws.
        	blurInput.destroy();
        	blurOutput.destroy();
            
        	canvas.save();
        	canvas.scale(scale, scale);
            canvas.drawBitmap(outputBitmap, 0, 0, mPaint);
            canvas.restore();
    	} else {
    		super.dispatchDraw(canvas);
    	}
    }
    
    public boolean isBlur() {
    	return mIsBlur;
    }

    public void setBlur(boolean newValue) {
		mIsBlur = newValue;
    	// Forces a redraw so that the new mode shows at once.
    	invalidate();
    }

}
