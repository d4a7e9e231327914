package com.velrazo.croberts.mantis;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.TypedArray;

import org.robolectric.RuntimeEnvironment;

import com.velrazo.croberts.mantis.shotgun.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resources aapt built from src/main/res are the ones the app runs with. */
@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    @Test
    public void appThemesAreAppCompatThemes() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Mantis Shotgun", context.getString(R.string.app_name));
        for (int theme : new int[]{R.style.LightTheme, R.style.DarkTheme}) {
            TypedArray a = context.obtainStyledAttributes(theme, new int[]{androidx.appcompat.R.attr.windowActionBar});
            assertEquals(true, a.hasValue(0));
            a.recycle();
        }
    }
}
