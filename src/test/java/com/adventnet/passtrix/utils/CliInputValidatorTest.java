/*
 * Pins the boundaries of CliInputValidator's checks on values bound for command lines: Linux user
 * names, control characters and the reset map. A change to the rules then shows exactly which
 * input it starts to let through or block.
 */
package com.adventnet.passtrix.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CliInputValidatorTest {

    @Test
    void linuxUserNames() {
        // Dots and a trailing dollar sign are allowed.
        assertTrue(CliInputValidator.isValidLinuxUserName("svc.backup$"));
        // 255 characters is the longest name accepted; 256 is refused.
        assertTrue(CliInputValidator.isValidLinuxUserName("a".repeat(255)));
        assertFalse(CliInputValidator.isValidLinuxUserName("a".repeat(256)));
        // A leading hyphen is refused, as is a shell separator inside the name.
        assertFalse(CliInputValidator.isValidLinuxUserName("-root"));
        assertFalse(CliInputValidator.isValidLinuxUserName("root;reboot"));
        // Null and empty values pass requireLinuxUserName, so only non-empty names are checked.
        assertDoesNotThrow(() -> CliInputValidator.requireLinuxUserName("suLOGINNAME", null));
        assertDoesNotThrow(() -> CliInputValidator.requireLinuxUserName("suLOGINNAME", ""));
        assertThrows(IllegalArgumentException.class, () -> CliInputValidator.requireLinuxUserName("suLOGINNAME", "root name"));
    }

    @Test
    void controlCharacters() {
        // Newline and tab both count as control characters.
        assertThrows(IllegalArgumentException.class, () -> CliInputValidator.rejectControlCharacters("DNSNAME", "ab\ncd"));
        assertThrows(IllegalArgumentException.class, () -> CliInputValidator.rejectControlCharacters("DNSNAME", "ab\tcd"));
        assertDoesNotThrow(() -> CliInputValidator.rejectControlCharacters("DNSNAME", "host-01.example.test"));
        Map<Object, Object> resetMap = new HashMap<>();
        // A newline in PASSWORD does not make the map fail, and a non-string value such as 42 is
        // passed over.
        resetMap.put("PASSWORD", "new\npassword");
        resetMap.put("ACCOUNTNAME", 42);
        assertDoesNotThrow(() -> CliInputValidator.validateResetMap(resetMap));
        // A backspace in ACCOUNTNAME must fail the whole map.
        resetMap.put("ACCOUNTNAME", "web\badmin");
        assertThrows(IllegalArgumentException.class, () -> CliInputValidator.validateResetMap(resetMap));
    }
}
