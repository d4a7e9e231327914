/*
 * Adapts an ImageView as an image-loading target. Most behaviour comes from ViewAware, which holds
 * the view through viewRef. This class adds ImageView-specific sizing and scale type, and the
 * calls that put a bitmap or drawable into the view. When the view has no usable size yet, width
 * and height fall back to the ImageView's max-size fields, which are read by reflection.
 */
package com.nostra13.universalimageloader.core.k;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.nostra13.universalimageloader.utils.L;

import java.lang.reflect.Field;

/**
 * Wrapper for {@link ImageView}.
 */
public class ImageViewAware extends ViewAware {

	/**
	 * Constructor.
	 *
	 * @param imageView {@link ImageView} to work with
	 */
	public ImageViewAware(ImageView imageView) {
		super(imageView);
	}

	@Override
	public int getWidth() {
		// Only a non-positive size from ViewAware triggers the max-size lookup. If the view has
		// already been released, the non-positive value is returned unchanged.
		int width = super.getWidth();
		if (width <= 0) {
			ImageView imageView = (ImageView) viewRef.get();
			if (imageView != null) {
				width = readMaxValue(imageView, "mMaxWidth");
			}
		}
		return width;
	}

	@Override
	public int getHeight() {
		int height = super.getHeight();
		if (height <= 0) {
			ImageView imageView = (ImageView) viewRef.get();
			if (imageView != null) {
				height = readMaxValue(imageView, "mMaxHeight");
			}
		}
		return height;
	}

	@Override
	public ViewScaleType getScaleType() {
		// The scale type is read from the live ImageView. Once the reference is cleared,
		// ViewAware's default is used instead.
		ImageView imageView = (ImageView) viewRef.get();
		if (imageView != null) {
			return ViewScaleType.fromImageView(imageView);
		}
		return super.getScaleType();
	}

	@Override
	public ImageView getWrappedView() {
		return (ImageView) super.getWrappedView();
	}

	@Override
	protected void setImageBitmapInto(Bitmap bitmap, View view) {
		ImageView imageView = (ImageView) view;
		imageView.setImageBitmap(bitmap);
	}

	@Override
	protected void setImageDrawableInto(Drawable drawable, View view) {
		ImageView imageView = (ImageView) view;
		imageView.setImageDrawable(drawable);
		// Animated drawables are started here; an AnimationDrawable that is never started shows
		// only its first frame.
		if (drawable instanceof AnimationDrawable) {
			((AnimationDrawable) drawable).start();
		}
	}

	/**
	 * Reads an int field of {@link ImageView} by reflection; returns 0 if it is unset or cannot be read.
	 */
	private static int readMaxValue(Object imageImview, String pName) {
		int vl = 0;
		try {
			Field f = ImageView.class.getDeclaredField(pName);
			f.setAccessible(true);
			int fvl = (Integer) f.get(imageImview);
			// Only values strictly between 0 and Integer.MAX_VALUE count. For example, 300 is
			// returned as 300, while 0 or Integer.MAX_VALUE leave the result at 0.
			if (fvl > 0 && fvl < Integer.MAX_VALUE) vl = fvl;
		} catch (Exception e) {
			L.e(e);
		}
		return vl;
	}
}
