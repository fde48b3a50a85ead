/*
 * Records a notification for a user as a NOTIFICATIONS row holding the enum names and creation
 * time, then logs it.
 */
package com.adventnet.passtrix.notification.util;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.notification.enums.PushNotificationCategory;
import com.adventnet.passtrix.notification.enums.PushNotificationType;

import java.sql.Timestamp;
import java.util.logging.Logger;

public class PushNotificationUtil {

    private static Logger log = Logger.getLogger(PushNotificationUtil.class.getName());

    /** Stores the notification for the user, who reads it on the next page load. */
    public static void pushNotificationToUser(Long userId, PushNotificationCategory category, PushNotificationType type) {
        // Enum names, not ordinals, are stored, so reordering the constants keeps existing rows
        // readable.
        PersistenceHandler.update("INSERT INTO NOTIFICATIONS (USER_ID, CATEGORY, TYPE, CREATED_TIME) VALUES (?, ?, ?, ?)",
                userId, category.name(), type.name(), new Timestamp(System.currentTimeMillis()));
        // Logged only after the insert succeeds; a failed insert throws before reaching this line.
        log.info("Notification " + category + "/" + type + " pushed to user " + userId);
    }
}
