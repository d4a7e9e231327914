/*
 * Reads the IS_ORGANIZATION flag from Prefs, false when unset or when no context is available.
 */
package com.velrazo.croberts.mantis.util;

public class OrganizationUtils
{
    public static boolean isOrganization()
    {
        return Prefs.getBoolean("IS_ORGANIZATION", false);
    }
}
