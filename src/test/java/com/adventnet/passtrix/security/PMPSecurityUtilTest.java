/*
 * Runs PMPSecurityUtil.doSecurityChecks against a temporary server directory, once with no
 * conf/security-properties.xml and once with a minimal file that differs from the shipped one.
 * Each run must fail with its own message. server.dir is a JVM-wide property, so its earlier value
 * is restored afterwards.
 */
package com.adventnet.passtrix.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PMPSecurityUtilTest {

    @Test
    void onlyTheShippedConfigurationPasses(@TempDir Path serverDir) throws Exception {
        // setProperty returns the earlier value, or null if there was none, and the finally block
        // uses it.
        String previous = System.setProperty("server.dir", serverDir.toString());
        try {
            Exception missing = assertThrows(Exception.class, PMPSecurityUtil::doSecurityChecks);
            assertEquals("security-properties.xml file not available in " + serverDir + File.separator + "conf" + File.separator
                    + "security-properties.xml", missing.getMessage());

            Files.createDirectories(serverDir.resolve("conf"));
            // The file exists but its content differs from the shipped one, so the existence check
            // passes and the modification check fails.
            Files.writeString(serverDir.resolve("conf/security-properties.xml"), "<security-properties/>");
            Exception modified = assertThrows(Exception.class, PMPSecurityUtil::doSecurityChecks);
            assertEquals("The security configuration file Security-properties.xml has been modified."
                    + " Restore the original file and restart the server.", modified.getMessage());
        } finally {
            // System.setProperty throws on a null value, so a property that was absent before is
            // cleared instead.
            if (previous == null) {
                System.clearProperty("server.dir");
            } else {
                System.setProperty("server.dir", previous);
            }
        }
    }
}
