/*
 * Gives the host a single object for the overlay: the constructor wires an OriginLibrary from new
 * factories, and every other method forwards to that library and returns its answer unchanged. The
 * library is the only state; it is created once and held in a final field, so all calls on one
 * Origin reach the same library. A host takes the lifecycle receiver from getActivityInterface and
 * forwards its activity callbacks there. destroy is passed on like any other call.
 */
package com.lansarix.api;

import android.view.View;

import com.ea.nimble.origin.Origin.LoginStatus;
import com.lansarix.OriginLibrary;
import com.lansarix.api.notification.OriginNotificationListener;
import com.lansarix.api.notification.OriginNotificationListenerEntry;
import com.lansarix.api.telemetry.TelemetryListener;
import com.lansarix.factory.CommonAndroidComponentFactory;
import com.lansarix.factory.CommonComponentFactory;
import com.lansarix.factory.LoggerFactory;
import com.lansarix.factory.WebViewFactory;
import com.lansarix.json.AuthenticateData;
import com.lansarix.json.Friend;

import java.util.List;
import java.util.Map;

/**
 * The overlay for the current activity: builds the library with its factories and hands the
 * calls on to it.
 */
public class Origin {
    private final OriginLibrary library;

    public Origin() {
        // One LoggerFactory is shared by the web view factory and the library, so both create
        // their loggers through the same factory.
        final LoggerFactory loggerFactory = new LoggerFactory();
        library = new OriginLibrary(new WebViewFactory(loggerFactory), loggerFactory,
                new CommonAndroidComponentFactory(), new CommonComponentFactory());
    }

    public ActivityCallbacks getActivityInterface() {
        return library.getActivityCallbacks();
    }

    public void setTelemetryListener(TelemetryListener listener) {
        library.setTelemetryListener(listener);
    }

    public OriginNotificationListenerEntry addNotificationListener(OriginNotificationListener listener) {
        return library.addNotificationListener(listener);
    }

    public void setLanguage(String language) {
        library.setLanguage(language);
    }

    public void destroy() {
        library.destroy();
    }

    public boolean isInitialised() {
        return library.isInitialised();
    }

    /**
     * The view for a mode comes from the same library whose state showView changes and
     * getViewState reports.
     */
    public View getViewElement(ViewMode viewMode) {
        return library.getViewElement(viewMode);
    }

    public ViewMode getViewState() {
        return library.getViewState();
    }

    public void showView(ViewMode mode) {
        library.showView(mode);
    }

    public void showExpandedPage(String route) {
        library.showExpandedPage(route);
    }

    public Map<String, AuthenticateData> getLoginDetails() {
        return library.getLoginDetails();
    }

    public LoginStatus getLoginStatus() {
        return library.getLoginStatus();
    }

    public List<Friend> getCachedFriendsList() {
        return library.getCachedFriendsList();
    }

    public int getLogoBadgeCount() {
        return library.getLogoBadgeCount();
    }
}
