/*
 * Pairs a listener with the type it was registered for and a once flag. receives decides whether a
 * notification type reaches the listener, and isExecuteOnce decides whether it is then removed.
 */
package com.lansarix.api.notification;

/**
 * A listener as registered: for one listener type, or for every type it implements when the type
 * is null.
 */
public class OriginNotificationListenerEntry {
    private final Class<? extends OriginNotificationListener> listenerClass;
    private final OriginNotificationListener listener;
    /**
     * Volatile, so a call to executeOnce on one thread is seen by another thread that reads the
     * flag.
     */
    private volatile boolean once;

    public OriginNotificationListenerEntry(Class<? extends OriginNotificationListener> listenerClass,
                                           OriginNotificationListener listener) {
        this.listenerClass = listenerClass;
        this.listener = listener;
    }

    /**
     * The listener is removed after the first notification it receives.
     */
    public OriginNotificationListenerEntry executeOnce() {
        once = true;
        return this;
    }

    public boolean isExecuteOnce() {
        return once;
    }

    public OriginNotificationListener getListener() {
        return listener;
    }

    public Class<? extends OriginNotificationListener> getListenerClass() {
        return listenerClass;
    }

    /**
     * Whether this entry receives the notifications meant for listeners of the given type.
     */
    public boolean receives(Class<? extends OriginNotificationListener> type) {
        // With a null type, a listener implementing both listener interfaces receives both kinds.
        // With a set type the classes must be identical, so an entry for one type never receives
        // notifications meant for a subtype.
        return listenerClass == null ? type.isInstance(listener) : listenerClass == type;
    }
}
