/*
 * Checks GatewayAccessPolicy's helpers and its audit of a denied request. extractName drops
 * leading slashes and stops at a slash, query or fragment, giving an empty name when none is left.
 * isAllowed lets DOWNLOAD through without the flag, while RDP needs it. hasRestrictedParam matches
 * parameter names by exact case.
 */
package com.adventnet.passtrix.client.action;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.PersistenceHandler;

import java.util.Map;

import org.junit.jupiter.api.Test;

class GatewayAccessPolicyTest {

    @Test
    void policy() {
        assertEquals("RDP", GatewayAccessPolicy.extractName("//RDP/session?id=1"));
        assertEquals("CLIP", GatewayAccessPolicy.extractName("CLIP#top"));
        assertEquals("", GatewayAccessPolicy.extractName("/?vmid=1"));
        assertTrue(GatewayAccessPolicy.isAllowed("RDP", true));
        assertFalse(GatewayAccessPolicy.isAllowed("RDP", false));
        assertTrue(GatewayAccessPolicy.isAllowed("DOWNLOAD", false));
        assertTrue(GatewayAccessPolicy.hasRestrictedParam(Map.of("vmid", "7")));
        assertFalse(GatewayAccessPolicy.hasRestrictedParam(Map.of("VMID", "7", "host", "h")));
    }

    @Test
    void deniedRequestIsAudited() {
        // Sets db.url itself so the audit row lands in this test's own in-memory gateway database.
        // The row names the resource and account, N/A as operator, and the gateway in the reason.
        System.setProperty("db.url", "jdbc:h2:mem:gateway;DB_CLOSE_DELAY=-1");
        GatewayAccessPolicy.auditRestrictedParamDenied("gw01", "linux-web", "root");
        Object[] audit = PersistenceHandler.queryRows("SELECT RESOURCE_NAME, ACCOUNT_NAME, OPERATED_BY, OPERATION, REASON FROM AUDIT").get(0);
        assertArrayEquals(new Object[]{"linux-web", "root", "N/A", "Auto logon denied",
            "Connection through gateway gw01 denied: the request carried restricted parameters"}, audit);
    }
}
