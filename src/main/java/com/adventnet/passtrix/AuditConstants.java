/*
 * Holds the audit text recorded when an automatic logon is denied.
 */
package com.adventnet.passtrix;

public class AuditConstants {

    public static final String autologonDenied = "Auto logon denied";
}
