/*
 * Lists the categories a push notification can be filed under.
 */
package com.adventnet.passtrix.notification.enums;

public enum PushNotificationCategory {
    SERVER_EVENTS
}
