package com.lansarix;

import android.webkit.JavascriptInterface;

import com.lansarix.api.telemetry.TelemetryEvent;
import com.lansarix.json.BaseStatusResponse;
import com.lansarix.json.CallResponse;

import java.util.Arrays;

/**
 * The object the page calls as "nativeBridge". Calls that answer with data return the JSON of a
 * BaseStatusResponse; calls given a callback name answer later by calling that page function
 * with it. _callback and _exception carry the page's answers to the library's JavaScript calls.
 */
public class NativeBridge {
    private OriginLibrary originLibrary;

    public NativeBridge(OriginLibrary originLibrary) {
        this.originLibrary = originLibrary;
    }

    void destroy() {
        originLibrary = null;
    }

    private OriginLibrary library() {
        final OriginLibrary library = originLibrary;
        if (library == null) {
            throw new IllegalStateException("The overlay has been destroyed");
        }
        return library;
    }

    private String respond(CallResponse response) {
        return library().getJsonWrapper().toJson(new BaseStatusResponse(response));
    }

    @JavascriptInterface
    public String _callback(String callId, String callResponse) {
        return library().getJavascriptBridge()._callback(callId, callResponse);
    }

    @JavascriptInterface
    public String _exception(String callId, String exceptionThrown) {
        return library().getJavascriptBridge()._exception(callId, exceptionThrown);
    }

    @JavascriptInterface
    public void authenticate(String jsCallbackName, String authenticateType, String scope) {
        library().authenticate(library().getJavascriptBridge().getJavascriptCallback("authenticate", jsCallbackName), authenticateType, scope);
    }

    @JavascriptInterface
    public String getContacts() {
        return respond(library().getContacts());
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        return respond(library().getDeviceInfo());
    }

    @JavascriptInterface
    public String launchBrowser(String url) {
        return respond(library().launchBrowser(url));
    }

    @JavascriptInterface
    public String launchAppStore(String appStoreUrl) {
        return respond(library().launchAppStore(appStoreUrl));
    }

    /**
     * @param launchIdsJson a JSON array of "package" or "package/activity" entries, tried in order
     */
    @JavascriptInterface
    public String launchGame(String launchIdsJson, String appStoreFallbackUrl) {
        final String[] launchIds = library().getJsonWrapper().fromJson(launchIdsJson, String[].class);
        return respond(library().launchGame(launchIds, appStoreFallbackUrl));
    }

    @JavascriptInterface
    public void sendMessage(String jsCallbackName, String type, String recipient, String subject, String message) {
        library().sendMessage(library().getJavascriptBridge().getJavascriptCallback("sendMessage", jsCallbackName), type, recipient, subject, message);
    }

    /**
     * @param eventsJson a JSON array of telemetry events
     */
    @JavascriptInterface
    public String sendTelemetry(String eventsJson) {
        final TelemetryEvent[] events = library().getJsonWrapper().fromJson(eventsJson, TelemetryEvent[].class);
        return respond(library().sendTelemetry(Arrays.asList(events)));
    }

    @JavascriptInterface
    public String setOriginAppMode(String targetAppMode) {
        return respond(library().setOriginAppMode(targetAppMode));
    }

    @JavascriptInterface
    public String getOriginAppMode() {
        return library().getOriginAppMode();
    }

    @JavascriptInterface
    public String storeLoginState(String loginState) {
        return respond(library().storeLoginState(loginState));
    }

    @JavascriptInterface
    public String getAuthorisedProviders() {
        return library().getJsonWrapper().toJson(library().getAuthorisedProviders());
    }

    @JavascriptInterface
    public String getApplicationId() {
        return library().getApplicationId();
    }

    @JavascriptInterface
    public String getApplicationLoaderUrl() {
        return library().getApplicationLoaderUrl();
    }

    @JavascriptInterface
    public String getServerEndpointUrl() {
        return library().getServerEndpointUrl();
    }

    @JavascriptInterface
    public void eventNotification(String eventType, String eventData) {
        library().eventNotification(eventType, eventData);
    }
}
