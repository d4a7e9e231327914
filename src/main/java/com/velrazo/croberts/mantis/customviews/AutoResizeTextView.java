package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrazo.croberts.mantis.util.Utilities;

/**
 * TextView that shrinks its text until it fits inside the view. The text size set in the layout is
 * the largest size used; the text never goes below 6 dp. A view whose height wraps its content is
 * fitted to its width only.
 */
public class AutoResizeTextView extends TextView {

    private float maxTextSize = 0;
    private float minTextSize = 0;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        maxTextSize = getTextSize();
        minTextSize = Utilities.dpToPx(6f);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            fitText(w, h);
        }
    }

    /**
     * Steps down from the largest size by 1 px until the text fits the space left inside the
     * padding.
     */
    private void fitText(int width, int height) {
        // The TextView constructor sets the text before init has run.
        if (maxTextSize == 0) return;
        CharSequence text = getText();
        int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (text == null || text.length() == 0 || availableWidth <= 0) return;

        ViewGroup.LayoutParams params = getLayoutParams();
        boolean fitHeight = params != null && params.height != ViewGroup.LayoutParams.WRAP_CONTENT
                && availableHeight > 0;

        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        while (size > minTextSize) {
            paint.setTextSize(size);
            if (fits(text, paint, availableWidth, availableHeight, fitHeight)) break;
            size -= 1;
        }
        size = Math.max(size, minTextSize);
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(CharSequence text, TextPaint paint, int availableWidth, int availableHeight, boolean fitHeight) {
        // Text on one line must fit the width without wrapping.
        if (getMaxLines() == 1 && paint.measureText(text, 0, text.length()) > availableWidth) {
            return false;
        }
        StaticLayout layout = new StaticLayout(text, paint, availableWidth, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        if (layout.getLineCount() > getMaxLines()) {
            return false;
        }
        return !fitHeight || layout.getHeight() <= availableHeight;
    }
}
