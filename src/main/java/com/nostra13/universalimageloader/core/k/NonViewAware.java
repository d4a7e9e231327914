/*
 * Image target with no view behind it, for when only the image itself is wanted. Size and scale
 * type are fixed at construction, it never reports itself as collected, and both setImage calls
 * return true without displaying anything.
 */
package com.nostra13.universalimageloader.core.k;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * Image target without a view. Keeps an id, image size and scale type.
 */
public class NonViewAware implements ImageAware {

    protected final String id;

    protected final ImageSize imageSize;
    protected final ViewScaleType scaleType;

    public NonViewAware(String id, ImageSize imageSize, ViewScaleType scaleType) {
        // Both checks run before any field is set, so every instance has a size and a scale type;
        // id may be null.
        if (imageSize == null) throw new IllegalArgumentException("imageSize must not be null");
        if (scaleType == null) throw new IllegalArgumentException("scaleType must not be null");

        this.id = id;
        this.imageSize = imageSize;
        this.scaleType = scaleType;
    }

    @Override
    public int getWidth() {
        return imageSize.getWidth();
    }

    @Override
    public int getHeight() {
        return imageSize.getHeight();
    }

    @Override
    public ViewScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public View getWrappedView() {
        return null;
    }

    @Override
    public boolean isCollected() {
        return false;
    }

    @Override
    public int getId() {
        // TextUtils.isEmpty treats null and "" alike, so targets without an id fall back to the
        // identity hash and stay distinct. Any two targets sharing a non-empty id report the same
        // value.
        return TextUtils.isEmpty(id) ? super.hashCode() : id.hashCode();
    }

    @Override
    public boolean setImageDrawable(Drawable drawable) {
        return true;
    }

    @Override
    public boolean setImageBitmap(Bitmap bitmap) {
        return true;
    }
}
