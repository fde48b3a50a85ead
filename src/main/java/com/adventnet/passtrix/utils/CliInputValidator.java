/*
 * Static checks that abort remote CLI operations by throwing IllegalArgumentException. A check
 * fails when a user name breaks a Linux-style name pattern, or when selected reset-map fields
 * contain ISO control characters. The log entry records the field name, never the rejected value,
 * and null inputs pass every check.
 */
package com.adventnet.passtrix.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Shared verification for values about to be used inside CLI based remote operations
 */
public final class CliInputValidator
{

    private static final Logger LOGGER = Logger.getLogger(CliInputValidator.class.getName());

    // Keys in the reset map whose values are checked for control characters
    private static final List<String> CLI_INPUT_KEYS = Collections.unmodifiableList(
        Arrays.asList("ACCOUNTNAME", "DNSNAME"));

    // Starts with a letter, digit, underscore or dot; up to 255 characters from that set plus '@' and '-';
    // an optional trailing '$' is allowed
    private static final Pattern LINUX_USER_NAME = Pattern.compile("^[A-Za-z0-9_.][A-Za-z0-9_.@-]{0,254}\\$?$");

    /**
     * Holds only static methods, so instances are never created.
     */
    private CliInputValidator()
    {
    }

    public static boolean isValidLinuxUserName(final String userName)
    {
        // The argument must not be null, because Pattern.matcher would throw. For example,
        // "svc.backup$" matches, "-root" fails because '-' cannot come first, and 256 name
        // characters fail because at most 255 are allowed before the optional '$'.
        return LINUX_USER_NAME.matcher(userName).matches();
    }

    public static void requireLinuxUserName(final String fieldName, final String userName)
    {
        // Null or empty names are let through, so callers that need a value must check for it
        // themselves.
        if ( userName != null && !userName.isEmpty() && !isValidLinuxUserName(userName) )
        {
            LOGGER.log(Level.SEVERE, "Remote operation aborted: field {0} is not a valid Linux user name", fieldName);
            throw new IllegalArgumentException("Invalid user name in " + fieldName + " for remote operation");
        }
    }

    public static void rejectControlCharacters(final String fieldName, final String fieldValue)
    {
        // Check for presence of control characters (including newlines and backspace) in String
        if ( fieldValue == null )
        {
            return;
        }
        for ( int index = 0; index < fieldValue.length(); index++ )
        {
            final char current = fieldValue.charAt(index);
            // isISOControl covers U+0000–U+001F and U+007F–U+009F, so tabs are rejected too;
            // "ab\ncd" throws when the scan reaches index 2.
            if ( Character.isISOControl(current) )
            {
                LOGGER.log(Level.SEVERE, "Remote password operation aborted: control character found in field {0}", fieldName);
                throw new IllegalArgumentException("Invalid characters in " + fieldName + " for remote password operation");
            }
        }
    }

    public static void validateResetMap(final Map<Object, Object> resetMap)
    {
        if ( resetMap == null )
        {
            return;
        }
        // Only these two keys are checked, looked up as String keys; missing keys and values that
        // are not Strings are skipped silently.
        for ( final String mapKey : CLI_INPUT_KEYS )
        {
            final Object mapValue = resetMap.get(mapKey);
            if ( mapValue instanceof String )
            {
                rejectControlCharacters(mapKey, (String) mapValue);
            }
        }
    }
}
