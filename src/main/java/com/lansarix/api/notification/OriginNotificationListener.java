package com.lansarix.api.notification;

/**
 * A listener for the overlay's notifications. The interfaces extending this one say which
 * notifications a listener receives.
 */
public interface OriginNotificationListener {
}
