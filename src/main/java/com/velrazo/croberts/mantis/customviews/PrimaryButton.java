/*
 * Styles the button once, at construction, with a red background, white centered all-caps text,
 * clickable and focusable state, and default padding when none is set.
 */
package com.velrazo.croberts.mantis.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

import com.velrazo.croberts.mantis.shotgun.R;
import com.velrazo.croberts.mantis.util.Utilities;

public class PrimaryButton extends AppCompatButton {

    public PrimaryButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        styleButton(context);
    }

    private void styleButton(Context context) {
        setClickable(true);
        setFocusable(true);
        setBackgroundResource(R.color.mantisRed);
        setTextColor(Color.WHITE);
        setAllCaps(true);
        // Only a zero left padding triggers the default, so padding from the layout with a nonzero
        // left value is kept; the default is 20dp on the sides and 8dp on top and bottom.
        if (getPaddingLeft() == 0) {
            int dyVal = Utilities.dpToPxInt(8);
            int dxVal = Utilities.dpToPxInt(20);
            setPadding(dxVal, dyVal, dxVal, dyVal);
        }
        setGravity(Gravity.CENTER);
    }
}
