/*
 * Static logging entry points keyed by a tag; log forwards to logWithThrowable with no throwable.
 * getSimpleClassName gives an object's class name without its package, with fixed placeholders for
 * a null object, class or name.
 */
package com.velrazo.croberts.mantis.util;

public class Logger
{
    public static void log(String tag, String message)
    {
        logWithThrowable(tag, message, null);
    }

    public static void logDebug(String tag, String message)
    {
    }

    public static void logError(String tag, String message, Exception e)
    {
    }


    public static void logInfo(String tag, String message)
    {
    }

    public static void logWithThrowable(String tag, String message, Exception throwable)
    {
    }

    public static String getSimpleClassName(Object object)
    {
        String className;
        if (object == null)
        {
            className = "NULL_OBJECT";
        }
        else if (object.getClass() == null)
        {
            className = "NULL_CLASS";
        }
        else
        {
            className = object.getClass().getName();
            if (className == null)
            {
                className = "NULL_NAME";
            }
        }
        int lastDot = className.lastIndexOf(".");
        // lastDot > 0 leaves a name that starts with a dot unchanged. Example: a.b.Foo becomes
        // Foo, and a nested class keeps its $ part, as in Outer$Inner.
        if (lastDot > 0)
        {
            className = className.substring(lastDot + 1);
        }
        return className;
    }
}
