/*
 * Lists the kinds of push notification that can be sent.
 */
package com.adventnet.passtrix.notification.enums;

public enum PushNotificationType {
    INACTIVE_SESSION
}
