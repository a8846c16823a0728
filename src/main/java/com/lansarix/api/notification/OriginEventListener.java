/*
 * Declares the catch-all notification callback.
 */
package com.lansarix.api.notification;

/**
 * Told of every other notification: its type (for example VIEW_CHANGE_STARTING,
 * LOGIN_STATUS_CHANGED, LOGIN_STATE_CHANGED, FRIEND_LIST_UPDATE, BADGE_COUNT_UPDATED) and its data
 * as plain Java maps, lists and values. Returning true removes the listener.
 */
public interface OriginEventListener extends OriginNotificationListener {
    /**
     * Because data may be a map, a list or a single value, the receiver checks its type before
     * casting.
     */
    boolean originEvent(String type, Object data);
}
