/*
 * Builds identifiers from 15 random letters and digits, the current time in milliseconds and a
 * process-wide counter, shaped like <15 chars>_<millis>_0, then ..._1 on the next call.
 */
package com.velrazo.croberts.mantis.util;

import java.util.Random;

/**
 * Creates random identifiers for use in identifying objects.
 */
public class RandomId
{
    private static Random RANDOM = new Random();
    /**
     * Counts calls since the class was loaded, so two ids made one after another in the same
     * millisecond still differ in their last part.
     */
    private static int counter = 0;

    public static String generateUniqueId()
    {
        StringBuilder id = new StringBuilder();
        id.append(randomString(15));
        id.append("_");
        id.append(System.currentTimeMillis());
        id.append("_");
        id.append(counter);
        counter += 1;
        return id.toString();
    }

    public static String randomString(int length)
    {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder randomString = new StringBuilder(length);
        for (int i = 0; i < length; i++)
        {
            // Each character is drawn uniformly from the 62 in letters.
            randomString.append(letters.charAt(RANDOM.nextInt(letters.length())));
        }
        return randomString.toString();
    }
}
