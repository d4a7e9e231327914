/*
 * Static helpers for the screens and models: dp and px conversion, string resources, toasts, view
 * animations, plane geometry on Point2, float averages, SQL clause joining, date formats, JSON
 * parsing and asset reading, keyed hex encoding and a support e-mail intent. The helpers that need
 * an Android context read the one DataController holds on each call, so a context set later is
 * picked up. Until it is set they return defaults: density 1, an empty string, no toast, an empty
 * JSON array.
 */
package com.velrazo.croberts.mantis.util;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;

import com.velrazo.croberts.mantis.DataController;
import com.velrazo.croberts.mantis.session.Point2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens and the models. Those that need resources use the context
 * DataController holds; until it has one they fall back to plain values.
 */
public class Utilities
{
    /**
     * Locale.US keeps month and weekday names in English whatever the phone's language is.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.US);
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);
    /** Timestamps as the server sends them, e.g. 2024-03-01 14:05:09. */
    public static final SimpleDateFormat fileStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MMM d", Locale.US);
    public static final SimpleDateFormat shortDateTimeFormat = new SimpleDateFormat("EEE h:mm a", Locale.US);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
    /**
     * Z writes the zone as a plain offset such as -0800, with no colon; formatIsoDate and
     * parseDate both build a new formatter from this pattern on every call.
     */
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    /**
     * toKeyedHex cycles through this key byte by byte, so any change to it changes every string it
     * has made.
     */
    private static final String HEX_KEY = "mantis";

    private static Context context()
    {
        return DataController.getInstance().context;
    }

    private static float density()
    {
        Context context = context();
        // With no context the density is 1, so dp and px are equal.
        return context == null ? 1f : context.getResources().getDisplayMetrics().density;
    }

    public static float dpToPx(float dp)
    {
        return dp * density();
    }

    public static int dpToPxInt(float dp)
    {
        // At density 2.625, dpToPxInt(10) gives 26.25 px, which rounds to 26.
        return Math.round(dpToPx(dp));
    }

    public static int pxToDp(int px)
    {
        // Float division, then rounding: 27 px at density 2.625 is 10.29, so 10 dp.
        return Math.round(px / density());
    }

    public static String getStringResource(int resId)
    {
        Context context = context();
        return context == null ? "" : context.getString(resId);
    }

    public static Locale getLocale(Context context)
    {
        // getLocales appeared in API 24; the first entry is the user's top language. Older
        // versions only have the single locale field.
        if (Build.VERSION.SDK_INT >= 24)
        {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }

    /** Shows the text on the main thread, whatever thread calls. */
    public static void showToast(final String text)
    {
        final Context context = context();
        if (context == null)
        {
            return;
        }
        // Posting to the main looper lets background threads, such as network callbacks, show a
        // toast.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void fadeIn(View view)
    {
        view.setVisibility(View.VISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(300);
        view.startAnimation(animation);
    }

    public static void fadeOut(View view)
    {
        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(300);
        view.startAnimation(animation);
        view.setVisibility(View.GONE);
    }

    public static void animateBackgroundColor(final View view, int fromColor, int toColor)
    {
        // ArgbEvaluator blends each colour channel separately; ofObject boxes the values, hence
        // the Integer cast in the listener.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                view.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    /** Angle of the vector from {@code to} to {@code from}, in degrees from 0 up to 360. */
    public static double angleDegrees(Point2 from, Point2 to)
    {
        // atan2 returns -180 to 180 degrees. For from (0,0) and to (1,1), dy and dx are both -1,
        // giving -135, which becomes 225.
        double angle = Math.toDegrees(Math.atan2(from.y - to.y, from.x - to.x));
        return angle < 0 ? angle + 360 : angle;
    }

    public static double distance(Point2 a, Point2 b)
    {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    public static float average(ArrayList<Float> values)
    {
        // An empty list gives 0 through averageRange.
        return averageRange(values, 0, values.size());
    }

    /** Mean of values[start, end), clamped to the list; 0 when the range is empty. */
    public static float averageRange(ArrayList<Float> values, int start, int end)
    {
        // Out-of-range bounds are clamped. With 5 values, start -2 and end 10 average indexes 0 to
        // 4.
        start = Math.max(0, start);
        end = Math.min(values.size(), end);
        if (end <= start)
        {
            return 0f;
        }
        float sum = 0f;
        for (int i = start; i < end; i++)
        {
            sum += values.get(i);
        }
        return sum / (end - start);
    }

    /** SQL clauses joined with AND; "" for none, which means no WHERE clause. */
    public static String joinAnd(ArrayList<String> clauses)
    {
        // An empty list joins to "".
        return String.join(" AND ", clauses);
    }

    public static boolean isValidEmail(String email)
    {
        // matches() requires the whole string to be an address, so surrounding spaces fail.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isSendDataEnabled()
    {
        return Prefs.getBoolean("SEND_DATA_ENABLED", false);
    }

    public static String formatIsoDate(Date date)
    {
        return new SimpleDateFormat(ISO_FORMAT, Locale.US).format(date);
    }

    public static Date parseDate(String text) throws ParseException
    {
        return new SimpleDateFormat(ISO_FORMAT, Locale.US).parse(text);
    }

    public static Date startOfDay(Date date)
    {
        // The calendar uses the default time zone, so the result is local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** Null for null or text that is not a JSON object. */
    public static JSONObject parseJsonObject(String text)
    {
        try
        {
            // The constructor throws JSONException on malformed text; the catch turns that into
            // null.
            return text == null ? null : new JSONObject(text);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Null for null or text that is not a JSON array. */
    public static JSONArray parseJsonArray(String text)
    {
        try
        {
            return text == null ? null : new JSONArray(text);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Numbers of a JSON array as floats; an empty list for null. */
    public static ArrayList<Float> toFloatList(JSONArray array)
    {
        ArrayList<Float> values = new ArrayList<>();
        if (array != null)
        {
            for (int i = 0; i < array.length(); i++)
            {
                // optDouble gives NaN for entries that are not numbers, so those become NaN floats
                // rather than failing.
                values.add((float) array.optDouble(i));
            }
        }
        return values;
    }

    /** A JSON array file from the app's assets; an empty array when it can't be read. */
    public static JSONArray readJsonAsset(String fileName)
    {
        Context context = context();
        if (context == null)
        {
            return new JSONArray();
        }
        try (InputStream in = context.getAssets().open(fileName))
        {
            // available() is taken as the asset's full size. The loop keeps reading because one
            // read may return fewer bytes than asked.
            byte[] bytes = new byte[in.available()];
            int read = 0;
            while (read < bytes.length)
            {
                read += in.read(bytes, read, bytes.length - read);
            }
            return new JSONArray(new String(bytes, StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            // Logged, and an empty array is returned so callers can still iterate.
            Logger.logError("Utilities", "" + e, e);
            return new JSONArray();
        }
    }

    /** Each character XORed with a rolling key byte, written as two hex digits. */
    public static String toKeyedHex(String text)
    {
        StringBuilder hex = new StringBuilder();
        // Encoding works on UTF-8 bytes, so a non-ASCII character yields several hex pairs, and
        // the key position follows the byte index.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++)
        {
            // Bytes above 0x7f are negative in Java. The & 0xff keeps the value within 0 to 255,
            // so %02x prints two digits.
            hex.append(String.format(Locale.US, "%02x", (bytes[i] ^ HEX_KEY.charAt(i % HEX_KEY.length())) & 0xff));
        }
        return hex.toString();
    }

    /** Opens the user's e-mail app to support, with the message and data as its text; the user's own address, if any, gets a copy. */
    public static void emailLogs(Activity activity, String message, String data, String email)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to mail apps. A non-null address is copied
        // even if it is empty.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@acme.example"});
        if (email != null)
        {
            intent.putExtra(Intent.EXTRA_CC, new String[]{email});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, "Mantis data report");
        intent.putExtra(Intent.EXTRA_TEXT, message + "\n\n" + data);
        activity.startActivity(Intent.createChooser(intent, "Send data"));
    }
}
