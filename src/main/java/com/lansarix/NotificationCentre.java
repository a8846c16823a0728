package com.lansarix;

import com.lansarix.api.notification.OriginEventListener;
import com.lansarix.api.notification.OriginInitialisationListener;
import com.lansarix.api.notification.OriginNotificationListener;
import com.lansarix.api.notification.OriginNotificationListenerEntry;
import com.lansarix.factory.LoggerFactory;
import com.lansarix.json.Friend;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each notification (a type and its JSON data) to the listeners of the type it is meant
 * for: the known events below to their own listener types, every other one to the
 * OriginEventListeners.
 */
public class NotificationCentre {
    private static final String LOGGER_TAG = "Origin_NC";

    public enum KnownEvents {
        INITIALISATION_SUCCESSFUL(OriginInitialisationListener.class) {
            @Override
            boolean dispatch(OriginNotificationListener listener, String json, JsonWrapper jsonWrapper) {
                return ((OriginInitialisationListener) listener).originInitialisationSuccessful();
            }
        },
        INITIALISATION_FAILURE(OriginInitialisationListener.class) {
            @Override
            boolean dispatch(OriginNotificationListener listener, String json, JsonWrapper jsonWrapper) {
                return ((OriginInitialisationListener) listener).originInitialisationFailure();
            }
        },
        /** data: the friends, as a JSON array */
        FRIEND_LIST_PUSH(OriginInternalPushListener.class) {
            @Override
            boolean dispatch(OriginNotificationListener listener, String json, JsonWrapper jsonWrapper) {
                return ((OriginInternalPushListener) listener).friendListUpdatePush(jsonWrapper.fromJson(json, Friend[].class));
            }
        },
        /** data: {"badgeTotal": count} */
        LOGO_BADGE_COUNT_PUSH(OriginInternalPushListener.class) {
            @Override
            boolean dispatch(OriginNotificationListener listener, String json, JsonWrapper jsonWrapper) {
                final Map<?, ?> data = (Map<?, ?>) jsonWrapper.convertJsonStringToSimpleJavaObject(json);
                return ((OriginInternalPushListener) listener).logoBadgeCountUpdatePush(((Number) data.get("badgeTotal")).intValue());
            }
        },
        FRIEND_LIST_UPDATE(OriginEventListener.class),
        BADGE_COUNT_UPDATED(OriginEventListener.class);

        final Class<? extends OriginNotificationListener> listenerClass;

        KnownEvents(Class<? extends OriginNotificationListener> listenerClass) {
            this.listenerClass = listenerClass;
        }

        boolean dispatch(OriginNotificationListener listener, String json, JsonWrapper jsonWrapper) {
            return dispatchEvent(name(), listener, json, jsonWrapper);
        }

        static KnownEvents lookup(String type) {
            for (KnownEvents event : values()) {
                if (event.name().equals(type)) {
                    return event;
                }
            }
            return null;
        }
    }

    private static boolean dispatchEvent(String type, OriginNotificationListener listener, String json, JsonWrapper jsonWrapper) {
        final Object data = json == null ? null : jsonWrapper.convertJsonStringToSimpleJavaObject(json);
        return ((OriginEventListener) listener).originEvent(type, data);
    }

    private final Logger logger;
    private final JsonWrapper jsonWrapper;
    private final List<OriginNotificationListenerEntry> entries = new CopyOnWriteArrayList<OriginNotificationListenerEntry>();

    public NotificationCentre(LoggerFactory loggerFactory, JsonWrapper jsonWrapper) {
        this.logger = loggerFactory.createLogger(LOGGER_TAG);
        this.jsonWrapper = jsonWrapper;
    }

    /**
     * Registers the listener for every listener type it implements.
     */
    public OriginNotificationListenerEntry addListener(OriginNotificationListener listener) {
        return add(new OriginNotificationListenerEntry(null, listener));
    }

    public <T extends OriginNotificationListener> OriginNotificationListenerEntry addListener(Class<T> listenerClass, T listener) {
        return add(new OriginNotificationListenerEntry(listenerClass, listener));
    }

    private OriginNotificationListenerEntry add(OriginNotificationListenerEntry entry) {
        entries.add(entry);
        return entry;
    }

    public void removeListener(OriginNotificationListener listener) {
        for (OriginNotificationListenerEntry entry : entries) {
            if (entry.getListener() == listener) {
                entries.remove(entry);
            }
        }
    }

    public <T extends OriginNotificationListener> void removeListener(Class<T> listenerClass, T listener) {
        for (OriginNotificationListenerEntry entry : entries) {
            if (entry.getListener() == listener && entry.getListenerClass() == listenerClass) {
                entries.remove(entry);
            }
        }
    }

    public void fireNotification(String type, String json) {
        logger.debug("notification " + type + ": " + json);
        final KnownEvents event = KnownEvents.lookup(type);
        final Class<? extends OriginNotificationListener> listenerClass = event == null ? OriginEventListener.class : event.listenerClass;
        for (OriginNotificationListenerEntry entry : entries) {
            if (entry.receives(listenerClass)) {
                if (entry.isExecuteOnce()) {
                    entries.remove(entry);
                }
                final boolean done = event == null
                        ? dispatchEvent(type, entry.getListener(), json, jsonWrapper)
                        : event.dispatch(entry.getListener(), json, jsonWrapper);
                if (done) {
                    entries.remove(entry);
                }
            }
        }
    }
}
