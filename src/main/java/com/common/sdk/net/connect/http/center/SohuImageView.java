/*
 * ImageView that skips redundant updates by remembering, in displayedImageHash, the hashCode of
 * the last bitmap it was given. setDisplayImage swaps the bitmap in directly, while
 * setDisplayImageInAnimation fades it in from transparent. Both methods share the same hash check,
 * so a bitmap already set by one of them is skipped by the other.
 */
package com.common.sdk.net.connect.http.center;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class SohuImageView extends ImageView {

	public SohuImageView(Context context) {
		super(context);
	}

	public SohuImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SohuImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private static final int NO_HASH = 0;
	// hash of the displayed image
	private int displayedImageHash = NO_HASH;
	private static final int TRANSITION_DURATION_MS = 200;
	
	/**
	 * A null bitmap, or one whose hashCode matches the last one shown, leaves the view unchanged;
	 * the new hash is stored before the image is set.
	 */
	public void setDisplayImage(Bitmap bmp) {
		// if bmp is null or the same , ignore
		if(null != bmp) {			
			int newHash = bmp.hashCode();
			if (displayedImageHash != newHash) {
				displayedImageHash = newHash;
				setImageBitmap(bmp);
				return;
			}
		}
		return;
	}
	
	public void setDisplayImageInAnimation(Bitmap bmp) {
		// if bmp is null or the same , ignore
		if(null != bmp) {			
			int newHash = bmp.hashCode();
			if (displayedImageHash != newHash) {
				displayedImageHash = newHash;
				// Two-layer drawable: startTransition fades from the transparent first layer to
				// the bitmap layer over TRANSITION_DURATION_MS, which is 200 ms.
				TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
			            new ColorDrawable(Color.TRANSPARENT),
			            new BitmapDrawable(getResources(), bmp)
		        });
				WeakReference<TransitionDrawable> weakDrawableRef =
		                new WeakReference<TransitionDrawable>(transitionDrawable);
		        TransitionDrawable drawable = weakDrawableRef.get();
		        
		        if(null != drawable) {
		        	setImageDrawable(drawable);
		        	drawable.startTransition(TRANSITION_DURATION_MS);
		        } else {
		        	setImageBitmap(bmp);
		        }
				
				return;
			}
		}
		return;
	}
}
