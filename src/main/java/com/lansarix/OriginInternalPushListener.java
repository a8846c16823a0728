package com.lansarix;

import com.lansarix.api.notification.OriginNotificationListener;
import com.lansarix.json.Friend;

/**
 * Receives the data the page pushes: the friend list (FRIEND_LIST_PUSH) and the logo badge count
 * (LOGO_BADGE_COUNT_PUSH). Returning true removes the listener.
 */
public interface OriginInternalPushListener extends OriginNotificationListener {
    boolean friendListUpdatePush(Friend[] updates);

    boolean logoBadgeCountUpdatePush(int badgeCount);
}
