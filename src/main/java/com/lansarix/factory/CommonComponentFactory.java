/*
 * Creates the library's internal components through public methods, so any one of them can be
 * replaced by overriding a single method.
 */
package com.lansarix.factory;

import android.webkit.WebView;

import com.lansarix.JavascriptBridge;
import com.lansarix.JsonWrapper;
import com.lansarix.LoginStateManager;
import com.lansarix.NotificationCentre;
import com.lansarix.OriginLibrary;

/**
 * Creates the library's internal components.
 */
public class CommonComponentFactory {
    public JsonWrapper createJsonWrapper(LoggerFactory loggerFactory) {
        return new JsonWrapper(loggerFactory);
    }

    public NotificationCentre createNotificationCentre(OriginLibrary originLibrary, LoggerFactory loggerFactory, JsonWrapper jsonWrapper) {
        return new NotificationCentre(loggerFactory, jsonWrapper);
    }

    /**
     * The login state manager is given the library itself.
     */
    public LoginStateManager createLoginStateManager(OriginLibrary originLibrary) {
        return new LoginStateManager(originLibrary);
    }

    /**
     * Each bridge is bound to the one web view passed in, together with the library.
     */
    public JavascriptBridge createJavascriptBridge(OriginLibrary originLibrary, WebView webView) {
        return new JavascriptBridge(originLibrary, webView);
    }
}
