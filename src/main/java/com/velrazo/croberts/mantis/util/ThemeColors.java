/*
 * Picks colors and backgrounds by the light or dark theme setting in ShooterSettings. Color
 * lookups read resources through the context held by DataController. They use the two-argument
 * getColor on API 23 and later, and the one-argument form below that. setPopupBackground swaps a
 * view's background while keeping its padding, and the other view helpers set images or tints.
 */
package com.velrazo.croberts.mantis.util;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.velrazo.croberts.mantis.shotgun.R;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.session.ShooterSettings;

public class ThemeColors
{
    public static int getGrayOrDefaultColor()
    {
        if (ShooterSettings.getInstance().isLightTheme())
        {
            // -1 as an ARGB int is 0xFFFFFFFF, the same value as Color.WHITE, so light theme gets
            // white here and gray in getGrayIfLightTheme.
            return -1;
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                return DataController.getInstance().context.getResources().getColor(R.color.mantisGray, null);
            }
            else
            {
                return DataController.getInstance().context.getResources().getColor(R.color.mantisGray);
            }
        }
    }

    public static void setPopupBackground(View scrollView)
    {
        // Set background
        int padLeft = scrollView.getPaddingLeft();
        int padTop = scrollView.getPaddingTop();
        int padRight = scrollView.getPaddingRight();
        int padBottom = scrollView.getPaddingBottom();
        scrollView.setBackgroundColor(0);
        if (ShooterSettings.getInstance().isLightTheme())
        {
            scrollView.setBackgroundResource(R.drawable.popup_background_light);
        }
        else
        {
            scrollView.setBackgroundResource(R.drawable.popup_background);
        }
        scrollView.setPadding(padLeft, padTop, padRight, padBottom);
    }

    /**
     * id is applied only in light theme; in dark theme the view keeps whatever it had.
     */
    public static void setThemedImageOrBackground(View imageView, int id)
    {
        if (ShooterSettings.getInstance().isLightTheme())
        {
            // An ImageView gets id as its image content; any other view gets it as its background.
            if (imageView instanceof ImageView)
            {
                ((ImageView) imageView).setImageResource(id);
            }
            else
            {
                imageView.setBackgroundResource(id);
            }
        }
    }

    public static void tintImage(ImageView imageView, int color)
    {
        // MULTIPLY scales each channel of the image by the color, so white areas take the color
        // and black stays black.
        imageView.setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
    }
    /**
     * The reverse of getGrayOrDefaultColor: gray in light theme, white otherwise.
     */
    public static int getGrayIfLightTheme()
    {
        if (ShooterSettings.getInstance().isLightTheme())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                return DataController.getInstance().context.getResources().getColor(R.color.mantisGray, null);
            }
            else
            {
                return DataController.getInstance().context.getResources().getColor(R.color.mantisGray);
            }
        }
        else
        {
            return Color.WHITE;
        }
    }
}
