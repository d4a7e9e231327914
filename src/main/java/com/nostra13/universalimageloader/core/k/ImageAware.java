package com.nostra13.universalimageloader.core.k;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * Interface for image scalable view.
 */
public interface ImageAware {

	/**
	 * Returns width of the image target.
	 */
	int getWidth();

	/**
	 * Returns height of the image target.
	 */
	int getHeight();

	/**
	 * Returns scale type of the image target
	 *
	 * @see ViewScaleType
	 */
	ViewScaleType getScaleType();

	/**
	 * Returns wrapped view
	 *
	 * @return Wrapped view or <b>null</b>
	 */
	View getWrappedView();

	/**
	 * Returns <b>true</b> if the wrapped view is no longer available
	 */
	boolean isCollected();

	/**
	 * Returns id of view.
	 *
	 * @return View id
	 */
	int getId();

	/**
	 * Should set image {@link Bitmap} into an incoming View.
	 */
	boolean setImageBitmap(Bitmap bitmap);

	/**
	 * Should set image {@link Drawable} into an incoming View.
	 */
	boolean setImageDrawable(Drawable drawable);
}
