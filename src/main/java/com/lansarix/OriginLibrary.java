/*
 * Hosts a web application in one WebView and moves that view between three native attachment
 * points (logo, discovery strip and expanded page) as the current ViewMode changes. The
 * constructor wires up the views, the JavaScript and native bridges, the notification centre and
 * the login state manager. It also works out the starting login status from cached tokens and
 * loads the bootstrap URL from SynergyEnvironment data when the network is up. Network and
 * environment broadcasts call loadOrigin again later. Page scripts call the package-private
 * methods through NativeBridge, and their results and pushes go out as named notifications. Public
 * view calls made before the page reports initialisation are queued and replayed on the UI thread
 * once originInitialisationSuccessful fires. Activity lifecycle events reach this class through
 * InternalActivityCallbacks, which also registers and unregisters the broadcast receivers.
 */
package com.lansarix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.Base;
import com.ea.nimble.Log;
import com.ea.nimble.Network;
import com.ea.nimble.NimbleConfiguration;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.Utility;
import com.ea.nimble.origin.Origin;
import com.lansarix.api.ActivityCallbacks;
import com.lansarix.api.OriginConfiguration;
import com.lansarix.api.ViewMode;
import com.lansarix.api.notification.OriginInitialisationListener;
import com.lansarix.api.notification.OriginNotificationListener;
import com.lansarix.api.notification.OriginNotificationListenerEntry;
import com.lansarix.api.telemetry.TelemetryEvent;
import com.lansarix.api.telemetry.TelemetryListener;
import com.lansarix.factory.CommonAndroidComponentFactory;
import com.lansarix.factory.CommonComponentFactory;
import com.lansarix.factory.LoggerFactory;
import com.lansarix.factory.WebViewFactory;
import com.lansarix.json.AuthenticateData;
import com.lansarix.json.CallResponse;
import com.lansarix.json.ContactData;
import com.lansarix.json.DeviceData;
import com.lansarix.json.ErrorData;
import com.lansarix.json.Friend;
import com.lansarix.json.GetContactsData;
import com.lansarix.json.LoginStateChangeData;
import com.lansarix.json.LoginStateChangeRequest;
import com.lansarix.json.SimpleTypedAuthorisedProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements both listener interfaces so that the instance can register itself with its own
 * notification centre in the constructor and receive initialisation and push events like any other
 * listener.
 */
public class OriginLibrary implements OriginInitialisationListener, OriginInternalPushListener {
    private static final String LOGGER_TAG ="OriginLibrary";
    /**
     * Route handed to showExpandedPage when directLogin is asked for the "origin" type, so the
     * login happens inside the expanded web page.
     */
    private static final String ORIGIN_DIRECT_LOGIN_PAGE = "login/origin";

    /**
     * Library version pair; the minor part is a free-form string rather than a number.
     */
    public static final int ORIGIN_LIBRARY_MAJOR_VERSION = 0;
    public static final String ORIGIN_LIBRARY_MINOR_VERSION = "draft 1";

	/**
	 * Names of page-side JavaScript functions called through the JavaScript bridge; each is called
	 * with placeholderNullNativeCallback, so whatever the page returns is discarded.
	 */
	static final String TEMP_JS_CALL_FOR_BACK_BUTTON       = "O.Public.UI.Back.pressed";		// for temporary Android back button support
	static final String TEMP_JS_CALL_FOR_WINDOW_FOCUS      = "O.Public.UI.Focus.changed";	// for Window focus changes
	static final String TEMP_JS_CALL_FOR_DIRECT_LOGIN_SUCCESS  = "O.Public.User.Authentication.login";		// for direct login information
	static final String TEMP_JS_CALL_FOR_DIRECT_LOGOUT         = "O.Public.User.Authentication.logout";		// for direct logout information

    /**
     * Platform dimensions.
     */
    /** Width of discovery strip. */
    static final int UI_STRIP_WIDTH     = 320;
    /** Height of discovery strip. */
    static final int UI_STRIP_HEIGHT    = 80;
    /** Width of logo. */
    static final int UI_LOGO_SIZE       = 64;
    /** Height of expanded page view. */
    static final int UI_EXPAND_HEIGHT   = 480;
    /** Width of expanded page view. */
    static final int UI_EXPAND_WIDTH    = 320;

    /**
     * Permission name checked by checkSendSmsPermission against the calling or own process.
     */
    private static final String sendSmsPermission = "android.permission.SEND_SMS";

    /**
     * Shared by every attachment: uiThread_attachView installs it on the web view each time it is
     * attached, so touches move keyboard focus into the web view.
     */
    private static final View.OnTouchListener ON_TOUCH_LISTENER = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Only press and release request focus; move and cancel events pass through untouched.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:

                // Set focus to touched View.
                if (!v.hasFocus()) {
                    v.requestFocus();
                }
                break;
            }

            // Returning false leaves the event unconsumed, so the web view still handles the touch
            // itself after focus is requested.
            return false;
        }
    };

    /**
     * Provides logging capabilities, similar to the JavaScript console.
     */
    private final Logger logger;

    /** creates the loggers used by this library and its helpers */
    private final LoggerFactory loggerFactory;

    /** used to handle Contacts, SMS, WebView and other platform specific services */
    private final CommonAndroidComponentFactory commonAndroidComponentFactory;

    /** Used to store notifications and their associated listeners. */
	private final NotificationCentre notificationCentre;

	/** Used to work out JSON conversion */
    private final JsonWrapper jsonWrapper;

    /** creates and stores cached login data - also provides authorised providers */
    private final LoginStateManager loginStateManager;

    /** handles incoming SMS and responding to active SMS sending */
    private final SmsCentre smsCentre;

    /**
     * Set to true exactly once, in originInitialisationSuccessful; nothing in this class sets it
     * back. AtomicBoolean so a bridge callback thread and the UI thread see the same value.
     */
    private final AtomicBoolean initialised = new AtomicBoolean(false);

    // used for responding correctly to language changes
    private String desiredLanguage;

    /** view elements to attach onto */
    private final FrameLayout logoView, discoView, expandedView;

    /**
     * mode state with which view is currently attached onto
     * (defaults to hidden so first attached call triggers a actual attachment mode change)
     */
    private ViewMode currentAttachment = ViewMode.HIDDEN;

    /** The web view used to run the application */
    private WebView webView;

    /** The JavaScript bridge used to communicate with the web view */
    private final JavascriptBridge jsBridge;

    /** The native bridge used to receive the communication from the web view of callbacks */
    private NativeBridge nativeBridge;

    /**
     * Provide access to the activity context, and will go when we go.
     */
    private final Activity context;

    /**
     * Stays null until loadOrigin runs with environment data available, so getApplicationId,
     * getApplicationLoaderUrl, getServerEndpointUrl, authenticate and the transition screenshot
     * all need loadOrigin to have run first.
     */
    private OriginConfiguration config = null;

    /**
     * Used for fire-and-forget page calls: any result is turned into a null response and a thrown
     * script exception is ignored.
     */
    private final NativeCallback<Object> placeholderNullNativeCallback = new NativeCallback<Object>(Object.class) {
        @Override
        public CallResponse processCallback(Object response) {
            return null;
        }

        @Override
        public void processCallbackException(Object exceptionData) {
            // Do nothing for now
        }
    };

    /**
     * Holds actions that showView and showExpandedPage queue before initialisation; it is
     * concurrent so callers on any thread can add while the initialisation handler drains it in
     * FIFO order.
     */
    private final Queue<Runnable> deferredExecutionQueue =
            new ConcurrentLinkedQueue<Runnable>();

    /**
     * One instance is reused by every refreshFriendsList call, so all friend list replies go
     * through the same cache update.
     */
    private final NativeCallback<Friend[]> friendsNativeCallback = new FriendsListCallback();

    /** cached version to friends list */
    private List<Friend> friendsListCache;

    /** cached version to logo badge value */
    private int m_badgeCount;

    /** if get methods should send off a block to retrieve fresh data if we have not had a value yet */
    private static final boolean GET_FRIENDS_BLOCKS_ON_NULL = false;

    /** strict mode flag handed to the web view factory - generally for debugging only */
    private static final boolean STRICT_MODE = false;

    /** bridge to the Facebook component, created on demand */
	private FacebookBridge fbBridge;

    /** Caller listening component for telemetry events. */
    private TelemetryListener telemetryListener;

    /**
     * Only the constructor and updateLoginStatus assign this; every later change goes through
     * updateLoginStatus so that a notification is fired.
     */
    private Origin.LoginStatus m_loginStatus;

    /**
     * Create an installation of Origin.
     * @param webViewFactory creates web views
     * @param loggerFactory creates loggers
     * @param commonAndroidComponentFactory creates common Android components
     * @param commonComponentFactory creates the internal library components
     */
    public OriginLibrary(WebViewFactory webViewFactory,
                         LoggerFactory loggerFactory,
                         CommonAndroidComponentFactory commonAndroidComponentFactory,
                         CommonComponentFactory commonComponentFactory) {
        // The activity is taken from ApplicationEnvironment, not passed in; every later intent,
        // contact query, display lookup and UI-thread post goes through this one activity.
        this.context = ApplicationEnvironment.getCurrentActivity();
        this.commonAndroidComponentFactory = commonAndroidComponentFactory;

        // build up the internal model components
        logoView = webViewFactory.createFrameLayout(context);
        // Layout params are in pixels, so the logo attachment point is a fixed 64 by 64 pixel
        // square whatever the screen density.
        logoView.setLayoutParams(new ViewGroup.LayoutParams(UI_LOGO_SIZE, UI_LOGO_SIZE));

        discoView = webViewFactory.createFrameLayout(context);
        // Discovery strip attachment point is a fixed 320 by 80 pixel area.
        discoView.setLayoutParams(new ViewGroup.LayoutParams(UI_STRIP_WIDTH, UI_STRIP_HEIGHT));

        expandedView = webViewFactory.createFrameLayout(context);
        // The expanded attachment point fills its parent rather than taking a fixed size.
        expandedView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The one web view that is moved between the three frame layouts; it is never in more than
        // one of them at a time.
        webView = webViewFactory.createWebView(context, STRICT_MODE);
        jsonWrapper = commonComponentFactory.createJsonWrapper(loggerFactory);
        this.loggerFactory = loggerFactory;
        logger = loggerFactory.createLogger(LOGGER_TAG);

        // a notification centre for components to publish / listen to events
        notificationCentre = commonComponentFactory.createNotificationCentre(this, this.loggerFactory, this.jsonWrapper);

        // The login state manager gets this library so it can call back into it; it must exist
        // before the cached login status is read below.
        loginStateManager = commonComponentFactory.createLoginStateManager(this);

        // whenever Origin is loaded, we should be listening for its initialisation to occur
        notificationCentre.addListener(OriginInitialisationListener.class, this).executeOnce();
        // listen to Origin's push events (see #friendListUpdatePush)
        notificationCentre.addListener(OriginInternalPushListener.class, this);

        // The JavaScript bridge is built only after the notification centre exists and its
        // listeners are registered, so the page cannot report initialisation before this object is
        // listening.
        jsBridge = commonComponentFactory.createJavascriptBridge(this, webView);

        // Exposed to page scripts as the global "nativeBridge"; destroy removes the interface by
        // the same name, so the two strings must match.
        nativeBridge = new NativeBridge(this);
        webView.addJavascriptInterface(nativeBridge, "nativeBridge");

        // The network status is read once here and used both for the starting login status and for
        // whether the bootstrap is loaded now; later changes arrive through
        // m_networkChangeReceiver.
        final boolean isNetworkAvailable =
                Network.getComponent().getStatus() == Network.Status.OK;


        // turn on the incoming SMS listener (if there is no SMS permission, we will get nothing)
        smsCentre = new SmsCentre(context, this.loggerFactory);
        // currentAttachment already starts as HIDDEN, so attachView only logs here and posts no UI
        // work; it just confirms the hidden starting state.
        setInnerMode(ViewMode.HIDDEN, false);
        // work out the initial login status from the cached Origin tokens
        final AuthenticateData originAuthenticateData = getLoginStateManager().getCachedData("origin");
        // With an "origin" token: online gives AUTO_LOGGING_IN, offline gives OFFLINE_USER.
        // Without cached data or token the user starts as ANONYMOUS. No notification is fired
        // because the constructor sets the field directly.
        if (originAuthenticateData != null && originAuthenticateData.getAccessToken() != null) {
            if (isNetworkAvailable) {
                m_loginStatus = Origin.LoginStatus.AUTO_LOGGING_IN;
            } else {
                m_loginStatus = Origin.LoginStatus.OFFLINE_USER;
            }
        } else {
            m_loginStatus = Origin.LoginStatus.ANONYMOUS;
        }

        // When offline, nothing is loaded now; the first network broadcast reporting OK calls
        // loadOrigin instead.
        if (isNetworkAvailable) {
            // Start loading the bootstrap.
            loadOrigin();
        }

        // register for network status changed event
        Utility.registerReceiver("nimble.notification.networkStatusChanged", m_networkChangeReceiver);
        // An environment data change may bring a new sell id or new URLs, which loadOrigin
        // compares with the current configuration.
        Utility.registerReceiver("nimble.environment.notification.startup_environment_data_changed", m_synergyEnvironmentUpdateReceiver);
    }

    /**
     * Does nothing until SynergyEnvironment has data. It reads the sell id and both URLs, lets
     * stored preferences override the URLs in a CUSTOMIZED configuration, and loads the bootstrap
     * URL only when something differs from the configuration already in use. The constructor and
     * both receivers call it, so it must tolerate being called many times.
     */
    private void loadOrigin()
    {
        // construct the base url
        final SynergyEnvironment synergyEnv = SynergyEnvironment.getComponent();
        if (synergyEnv.isDataAvailable()){
            String sellId = synergyEnv.getSellId();
            String applicationLoaderUrl = synergyEnv.getServerUrlWithKey("origincasualapp.url");
            String serverEndpointUrl = synergyEnv.getServerUrlWithKey("origincasualserver.url");
            // A missing or invalid sell id stops the load entirely: the configuration is not
            // created or changed and no URL is loaded.
            if (!Utility.validString(sellId))
            {
                Log.Helper.LOGE("Not a valid sell ID from SynergyEnvironment, %s", sellId);
                return;
            }
            // Invalid URLs are only logged here; loading continues, and the null check further
            // down decides whether they are applied.
            if (!Utility.validString(applicationLoaderUrl))
            {
                Log.Helper.LOGE("Not a valid applicationLoaderUrl from SynergyEnvironment, %s", applicationLoaderUrl);
            }
            if (!Utility.validString(serverEndpointUrl))
            {
                Log.Helper.LOGE("Not a valid serverEndpointUrl from SynergyEnvironment, %s", serverEndpointUrl);
            }

            // Only the CUSTOMIZED configuration reads override URLs from the default shared
            // preferences.
            if (Base.getConfiguration() == NimbleConfiguration.CUSTOMIZED) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationEnvironment.getComponent().getApplicationContext());

                String customApplicationLoaderUrl = prefs.getString("NimbleCustomizedOriginMSApplicationLoaderUrl", null);
                String customServerEndpointUrl = prefs.getString("NimbleCustomizedOriginMSServerEndpointUrl", null);
                // Each override replaces its URL only when valid, so one preference can be set
                // without the other.
                if(Utility.validString(customApplicationLoaderUrl))
                    applicationLoaderUrl = customApplicationLoaderUrl;

                if(Utility.validString(customServerEndpointUrl))
                    serverEndpointUrl = customServerEndpointUrl;
            }

            // First successful call builds the configuration from the current Nimble
            // configuration; later calls fall through to the comparison.
            if (config == null) {
                config = OriginConfigurationFactory.createForNimbleConfiguration(Base.getConfiguration());
            }
            else {
                // For example, a second network-up broadcast with the same sell id and URLs
                // returns here, so the page is not reloaded and does not lose its state.
                if (TextUtils.equals(config.getApplicationId(), sellId) &&
                        TextUtils.equals(config.getApplicationLoaderUrl(), applicationLoaderUrl) &&
                        TextUtils.equals(config.getServerEndpointUrl(), serverEndpointUrl)) {
                    return;
                }
            }

            // The sell id becomes the application id that getApplicationId reports.
            config.setApplicationId(sellId);
            // The two URLs are applied only as a pair; if either is null both keep their previous
            // values, which on the first call are the ones OriginConfigurationFactory set.
            if(applicationLoaderUrl != null && serverEndpointUrl != null) {
                // Specify the application loader url and server endpoint url
                config.setApplicationLoaderUrl(applicationLoaderUrl);
                config.setServerEndpointUrl(serverEndpointUrl);
            }

            // Start loading the bootstrap.
            this.webView.loadUrl(config.getBootstrapUrl());
        }
    }

    /**
     * Clean up created resources.
     */
    @SuppressLint("NewApi")
    public void destroy() {
        // Hides the view, stops broadcasts, stops loading, removes the script interface and then
        // drops the web view and native bridge. After it returns the webView and nativeBridge
        // fields are null, so methods that touch them must not be called.
        Log.Helper.LOGD("ORIGIN::cleanup()");

        // Hidden first, while webView is still set, so the web view is taken out of whatever frame
        // layout holds it.
        setInnerMode(ViewMode.HIDDEN, false);

        // no broadcast may reach the web view once it is gone
        Utility.unregisterReceiver(m_networkChangeReceiver);
        Utility.unregisterReceiver(m_synergyEnvironmentUpdateReceiver);

        // Stops any page load in progress before the script interface is removed.
        webView.stopLoading();

        // Remove the javascript interface
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // removeJavascriptInterface exists only from API level 11, so older devices skip this
            // step.
            webView.removeJavascriptInterface("nativeBridge");
        }

        webView = null;

        // The native bridge is torn down only after the page can no longer reach it through the
        // interface.
        nativeBridge.destroy();
        nativeBridge = null;
    }

    /**
     * Update the recorded login status for Origin, and push out a notification.
     * If there is no change in status, no notification is sent.
     *
     * @param newStatus new status
     */
    private void updateLoginStatus(Origin.LoginStatus newStatus) {
        // Fires only on a real change: ANONYMOUS to LIVE_USER sends LOGIN_STATUS_CHANGED with
        // {"status":"LIVE_USER"}, while LIVE_USER to LIVE_USER sends nothing.
        if (m_loginStatus != newStatus) {
            m_loginStatus = newStatus;
            getNotificationCentre().fireNotification("LOGIN_STATUS_CHANGED", "{\"status\":\"" + newStatus.toString() + "\"}");
        }
    }

	/**
	 * Builds a new bridge and loads its settings when the Nimble Facebook component is registered,
	 * and also stores it in fbBridge; returns null otherwise. getFacebookBridge calls this only
	 * while the field is null.
	 */
	private FacebookBridge acquireFacebookBridge()
	{
        if (facebookClassExists()) {
            fbBridge = new FacebookBridge(this);
            fbBridge.loadSettings();
            return fbBridge;
        } else {
            logger.error("Could not create Facebook bridge as no Facebook library found !");
            return null;
        }
	}

    /**
     * Gets the activity lifecycle callbacks that forward into this library.
     * @return a new set of activity callbacks
     */
    public ActivityCallbacks getActivityCallbacks() {
        // Each call returns a new wrapper, but every wrapper forwards to this same library
        // instance.
        return new InternalActivityCallbacks();
    }

    /* *************************************************************************
     *                     Methods that back the ActivityCallbacks interface
     * *************************************************************************/

    void onCreate(Bundle savedInstanceState) {
        logger.trace("onCreate()");
    }

    void onRestoreInstanceState(Bundle outState) {
    }

    /**
     * Re-registers the two receivers that onStop unregistered, so network and environment changes
     * are heard again while the activity is visible.
     */
    void onRestart() {
        logger.trace("onRestart()");

        // make sure SMS centre wants to know when it is actually in context
        if (smsCentre != null) {
            smsCentre.onRestart();
        }

        // listen again to what onStop stopped listening to
        Utility.registerReceiver("nimble.notification.networkStatusChanged", m_networkChangeReceiver);
        Utility.registerReceiver("nimble.environment.notification.startup_environment_data_changed", m_synergyEnvironmentUpdateReceiver);
    }

    void onPause() {
        logger.trace("onPause()");
    }

    /**
     * While stopped, the SMS centre is paused and both receivers are unregistered; onRestart
     * reverses both steps.
     */
    void onStop() {
        logger.trace("onStop()");

        // SMS centre does not need to know when it is not in context
        if (smsCentre != null) {
            smsCentre.onStop();
        }

        // internal receiver unregister, until onRestart registers them again
        if (m_networkChangeReceiver != null) {
            Utility.unregisterReceiver(m_networkChangeReceiver);
        }
        if (m_synergyEnvironmentUpdateReceiver != null) {
            Utility.unregisterReceiver(m_synergyEnvironmentUpdateReceiver);
        }
    }

    /**
     * Unregisters and nulls both receivers. The network receiver checks its own field, so a
     * broadcast arriving after this point is logged and skipped.
     */
    void onDestroy() {
        Log.Helper.LOGD("ORIGIN::onDestroy()");
        // internal receiver unregister
        if (m_networkChangeReceiver != null) {
            Utility.unregisterReceiver(m_networkChangeReceiver);
            m_networkChangeReceiver = null;
        }
        if (m_synergyEnvironmentUpdateReceiver != null) {
            Utility.unregisterReceiver(m_synergyEnvironmentUpdateReceiver);
            m_synergyEnvironmentUpdateReceiver = null;
        }
    }

    void onSaveInstanceState(Bundle outState) {
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.trace("onActivityResult(" + requestCode + ", " + resultCode + ")");
    }

    /**
     * Passes the window focus change to the page as a boolean argument; the page's reply is
     * discarded.
     */
    void onWindowFocusChanged(boolean hasFocus) {
        logger.trace("onWindowFocusChanged(" + hasFocus + ")");
        getJavascriptBridge().executeJavascript(placeholderNullNativeCallback, TEMP_JS_CALL_FOR_WINDOW_FOCUS, hasFocus);
    }

    /**
     * Returns true when the host should run its default back behaviour. Only in EXPANDED mode is
     * the press sent to the page and consumed; for example, in DISCOVERY_STRIP this returns true
     * and sends nothing.
     */
    boolean onBackPressed() {
        boolean doDefaultBackBehaviour = true;
        if (getViewState() == ViewMode.EXPANDED) {
            getJavascriptBridge().executeJavascript(placeholderNullNativeCallback, TEMP_JS_CALL_FOR_BACK_BUTTON);
            doDefaultBackBehaviour = false;
        }

        return doDefaultBackBehaviour;
    }

    /**
     * Called from the page. Facebook authentication with the component present returns early, and
     * the callback is answered later by the Facebook bridge. Every other path answers the callback
     * at once with an ErrorData. The "origin" type is recognised but gets the generic
     * unsupported-type error.
     */
    void authenticate(JavascriptCallback callback, String authenticateType, String scope) {
        // assume unsupported authentication type until proven otherwise
        ErrorData errorResponse = new ErrorData("Unsupported authentication type: '" + authenticateType + "'");

        // is this login attempt trying to authenticate using Facebook?
        if ("facebook".equalsIgnoreCase(authenticateType)) {
            if (facebookClassExists()) {
                // need the callback to intercept call finish and update login states if it was successful
                final JavascriptCallback originalCallback = callback;

                // Wraps the page callback so that a successful login fires LOGIN_STATE_CHANGED
                // before the page receives the result.
                callback = new AuthenticateJavascriptCallback(authenticateType, originalCallback);
                // The configuration decides whether the legacy Facebook login flow is forced.
                getFacebookBridge().login(callback, config.getForceFacebookLegacyLogin(), scope);
                return;
            }

            final String reason = "facebook component doesn't exist";
            logger.warn("authenticate(): received request for Facebook which could not be fulfilled - " + reason);
            // Replaces the generic unsupported-type message with one that names the missing
            // component.
            errorResponse = new ErrorData("Could not authenticate using Facebook - " + reason);
        } else if ("origin".equalsIgnoreCase(authenticateType)) {
            logger.warn("authenticate(): Not currently supported - authenticate type: '" + authenticateType + "'");
        } else {
            logger.warn("authenticate(): Unknown authenticate type: '" + authenticateType + "'");
        }
        // unsupported outcome
        callback.callback(errorResponse);
    }

    /**
     * Builds one provider per cached login type, in the order getCachedTypes returns them, because
     * LinkedHashMap keeps insertion order. A type with null cached data is still included as
     * enabled but logged out.
     */
    Map<String, AuthorisedProvider> getAuthorisedProviders() {
        final Map<String, AuthorisedProvider> authorisedProvider = new LinkedHashMap<String, AuthorisedProvider>();

        for (final String type : getLoginStateManager().getCachedTypes()) {
            final AuthenticateData authenticateData = getLoginStateManager().getCachedData(type);
            final AuthorisedProvider ap = new SimpleTypedAuthorisedProvider(type, authenticateData);
            authorisedProvider.put(type, ap);
            if (authenticateData == null) {
                logger.debug("getAuthorisedProviders: '" + type + "' provider enabled - not logged in");
            } else {
                logger.debug("getAuthorisedProviders: '" + type + "' provider enabled and logged in");
            }
        }

        logger.debug("getAuthorisedProviders: origin provider disabled");
        return authorisedProvider;
    }

    /**
     * Kept for callers that still ask for the game id; this is now the application id.
     */
    @Deprecated
    String getGameId() {
        // Same value as getApplicationId, so it depends on the configuration having been created.
        return getApplicationId();
    }

    /**
     * Gets the application identifier associated with this Origin instance
     * @return application identifer of this Origin
     */
	public String getApplicationId() {
		// Returns the sell id that loadOrigin stored in the configuration.
		return config.getApplicationId();
	}

    /**
     * Returns every contact that has at least one email or phone number. This runs one contacts
     * query plus two data queries per contact. A SecurityException from the first query, such as a
     * missing contacts permission, becomes an ErrorData instead of a thrown exception.
     */
    CallResponse getContacts() {
        final ContentResolver cr = context.getContentResolver();
        Cursor cur;

        try {
            cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        } catch (SecurityException se) {
            logger.error("Could not lookup contacts", se);
            return new ErrorData("Could not lookup contacts due to exception: " + se.getMessage());
        }

        // Column indexes are looked up once and reused for every row.
        final int idColumnIdx = cur.getColumnIndex(ContactsContract.Contacts._ID);
        final int nameColumnIdx = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

        final List<ContactData> contacts = new ArrayList<ContactData>();

        while (cur.moveToNext()) {
            // extract name and id
            final String id   = cur.getString(idColumnIdx);
            final String name = cur.getString(nameColumnIdx);

            // Emails and phone numbers each come from their own data table, keyed by the contact
            // id read from this row.
            final List<String> emails = getContactData(cr, id, ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.DATA);
            final List<String> phonenumbers = getContactData(cr, id, ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER);

            logger.debug("CONTACT: '" + name + "' - " + emails + " " + phonenumbers);

            // For example, a contact with no emails and no numbers is skipped, while one with a
            // single number and no email is kept with an empty email list.
            if (emails.size() <= 0 && phonenumbers.size() <= 0) {
                continue;
            }

            // add the found contact to the reponse
            contacts.add(new ContactData(name, emails, phonenumbers));
        }
        cur.close();

        // An empty contacts list still gives a successful GetContactsData, not an error.
        return new GetContactsData(contacts);
	}

    /**
     * Collects one column from every row of the given data table whose contact id column equals
     * id. The id goes in as a selection argument, not into the SQL text. Values keep cursor order,
     * duplicates are kept, and the list is empty when the contact has no rows.
     */
    List<String> getContactData(ContentResolver cr, String id, Uri contentUri, String contactIdColumn, String dataColumn) {
        final List<String> values = new ArrayList<String>();

        // scan for the all the entries of this kind for this contact
        final Cursor cursor = cr.query(contentUri,
                null,
                contactIdColumn + " = ?",
                new String[]{id}, null);

        final int columnIdx = cursor.getColumnIndex(dataColumn);
        while (cursor.moveToNext()) {
            final String data = cursor.getString(columnIdx);
            values.add(data);
        }
        // Each per-contact cursor is closed before returning, since getContacts opens two of them
        // for every contact.
        cursor.close(); //free the cursor

        return values;
	}

    CallResponse getDeviceInfo() {
        // Device details are built from this library instance; see DeviceData for which values it
        // reads.
        return new DeviceData(this);
	}

    String getOriginAppMode() {
        // Reports the page-facing mode string of the current attachment, which is HIDDEN until a
        // mode is attached.
        return currentAttachment.modeString;
    }

    /**
     * Store links get no special handling: they go through launchBrowser and must use http or
     * https, so a URL with any other scheme is rejected.
     */
    CallResponse launchAppStore(String appStoreUrl) {
        logger.debug("Passing app store url '" + appStoreUrl + "' straight to launchBrowser");
        return launchBrowser(appStoreUrl);
	}

    /**
     * Returns null on success. It returns ErrorData when the URL cannot be parsed, when its scheme
     * is not http or https, or when no activity can handle the view intent.
     */
    CallResponse launchBrowser(String url) {
        // make sure this URL will work
        Uri uriUrl;
        Intent launchBrowser;

        try {
            uriUrl = commonAndroidComponentFactory.parseUri(url);

            final String scheme = uriUrl.getScheme();
            // Case-insensitive, so "HTTPS" is accepted; a URL with no scheme gives null here and
            // is rejected, because equalsIgnoreCase(null) is false.
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return new ErrorData("URL passed ('" + url + "') is not a valid browser URL");
            }
            launchBrowser = commonAndroidComponentFactory.createIntent(Intent.ACTION_VIEW, uriUrl);
        } catch (Exception e) {
            // Any parse or intent-creation exception becomes an ErrorData carrying the URL and the
            // exception message.
            return new ErrorData ("URL passed ('" + url + "') is invalid: " + e.getMessage());
        }

        // Pass on the bridge intent to start the communication
        try {
            // ActivityNotFoundException here means the URL was well formed but nothing on the
            // device can open it.
            context.startActivity(launchBrowser);
        } catch (ActivityNotFoundException anfe) {
            // URL existed, but could not be loaded in a browser
            logger.error("Bad URL: " + url, anfe);
            return new ErrorData("Could not open browser for URL passed ('" + url + "'): " + anfe.getMessage());
        }

        // all done
        return null;
	}

    /**
     * Tries the identifiers in order and stops at the first launch that succeeds, returning null.
     * If every one fails, the fallback URL is opened through launchAppStore; with no fallback an
     * ErrorData is returned.
     */
    CallResponse launchGame(String[] launchIds, String appStoreFallbackUrl) {
        // first successful launch breaks out of loop
        for (final String launchId : launchIds) {
            if (attemptLaunchApplication(launchId)) {
                return null;
            }
        }

        // nothing launched - redirect to store if we have a url, or error out if we don't
        if (appStoreFallbackUrl != null) {
            return launchAppStore(appStoreFallbackUrl);
        } else {
            return new ErrorData("Could not launch game; no app store fallback url given !");
        }
	}

    /**
     * Accepts "package" or "package/suffix". With no suffix the package manager's launch intent is
     * used; with a suffix, an explicit MAIN intent targets the class named package followed
     * directly by the suffix. Returns false on any failure so launchGame can try the next
     * identifier.
     */
    private boolean attemptLaunchApplication(String applicationIdentifier) {
        if (applicationIdentifier == null) {
            logger.warn("ignoring null launch game request entry");
            return false;
        }
        logger.info("Attempting to launch: '" + applicationIdentifier + "'");

        // applicationIdentifier - packageName/activitytoStart
        final String[] split = applicationIdentifier.split("/");
        // An empty string splits to [""] and "/Main" splits to ["", "Main"]; both reach this check
        // and are rejected.
        if (split[0].length() == 0) {
            logger.warn("Empty application identifier ('') ignored !");
            return false;
        }

        final String packageName = split[0];
        final String activityName;
        if (split.length > 1) {
            activityName = split[1];
        } else {
            activityName = null;
        }

        // For example, "a.b/.Main/x/y" launches a.b's .Main activity and only logs [x, y].
        if (split.length > 2) {
            // log out unknown extra data for debugging
            logger.info("Ignoring extra data passed in application identifier: " + Arrays.asList(split).subList(2, split.length));
        }

        final Intent launchIntent;
        if (activityName == null) {
            // The package manager returns null when the package has no launchable activity, which
            // the null check below turns into false.
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        } else {
            // the activity name is appended directly onto the package name
            launchIntent = commonAndroidComponentFactory.createIntent(Intent.ACTION_MAIN);
            // The names are joined with no separator: "com.example.game/.Main" targets
            // com.example.game.Main, whereas "com.example.game/Main" would target
            // com.example.gameMain.
            final ComponentName componentName = commonAndroidComponentFactory.createComponentName(packageName, packageName + activityName);
            launchIntent.setComponent(componentName);
        }

        if (launchIntent == null) {
            return false;
        }

    	// FLAG_ACTIVITY_NEW_TASK starts the launched application in its own task instead of on top
    	// of this activity's task.
    	launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	try {
    		// Any exception, not only ActivityNotFoundException, counts as a failed attempt.
    		context.startActivity(launchIntent);
    	} catch (Exception e) {
    		logger.error("Could not launch Application", e);
    		return false;
    	}

    	// nothing went wrong
    	return true;
    }

    /**
     * Called from the page. It checks recipient and message first, then branches on the type
     * without regard to case: "email" also needs a subject, "sms" ignores it, and "fb.install"
     * passes subject, message and recipient to the Facebook bridge. Each early failure answers the
     * callback once; the email, SMS and Facebook paths answer it themselves.
     */
    void sendMessage(JavascriptCallback callback, String type, String recipient, String subject, String message) {
        logger.info("Attempting to send '" + type +"' to '" + recipient + "'");

        if (recipient == null) {
            callback.callback(new ErrorData("A recipient must be supplied"));
            return;
        }

        if (message == null) {
            callback.callback(new ErrorData("A message must be supplied"));
            return;
        }

        // EMAIL messages require a subject
        if ("email".equalsIgnoreCase(type)) {
            if (subject == null) {
                callback.callback(new ErrorData("A subject must be supplied"));
                return;
            }

            // need to send email message
            sendEmailMessage(callback, recipient, subject, message);
            return;
        }

        // SMS messages do not use a subject
        if ("sms".equalsIgnoreCase(type)) {
            if (subject != null) {
                logger.debug("Ignoring subject on SMS: '" + subject + "'");
            }
            // need to send SMS message
            sendSmsMessage(callback, recipient, message);
            return;
        }

        if ("fb.install".equalsIgnoreCase(type)) {
            final FacebookBridge fb = getFacebookBridge();
            if (fb != null) {
                // The configuration decides whether frictionless Facebook request dialogs are
                // used.
                fb.requestFriendInstall(callback, subject, message, recipient, config.useFrictionlessFacebookDialogs());
            } else {
                logger.error("Cannot perform '" + type + "' - facebook not enabled");
                callback.callback(new ErrorData("Cannot handle type '" + type + "' due lack of Facebook"));
            }
            return;
        }

        logger.error("Unknown message type: '" + type + "'");
        callback.callback(new ErrorData("Unknown messaging type '" + type + "'"));
    }

    /**
     * Adapts the SMS centre's delivery hooks to the page callback: a successful send answers null,
     * and each failure kind answers an ErrorData with its reason. For example, an unrecognised
     * result code 7 gives "Unknown SMS Failure (rc=7)".
     */
    private void sendSmsMessage(final JavascriptCallback callback, String phoneNumber, String message) {
        final SmsCentre.SmsMessage smsMessage = new SmsCentre.SmsMessage(phoneNumber, null, message, true) {
            public void onSentOk() {
                callback.callback(null);
            }

            public void onSentGeneralFailure() {
                error("SMS General Send Failure");
            }

            public void onSentNoService() {
                error("Could not send SMS due to no signal");
            }

            public void onSentRadioOff() {
                error("Could not send SMS - 'radio' is off");
            }

            public void onSentUnknown(int rc) {
                error("Unknown SMS Failure (rc=" + rc + ")");
            }

            private void error(String reason) {
                callback.callback(new ErrorData(reason));
            }
        };

        // The callback is answered later, from whichever hook the SMS centre calls once the send
        // result is known.
        smsCentre.sendMessage(smsMessage);
    }


    /**
     * Request code for the email chooser; onActivityResult only logs the code it receives, so the
     * chooser's result never reaches the page callback.
     */
    private static final int EMAIL_REQUEST_CODE = 6678;

	/**
	 * Opens a chooser with a prefilled email and answers the callback with null as soon as the
	 * chooser starts. Success therefore means an email app was offered, not that the mail was
	 * sent.
	 */
	private void sendEmailMessage(JavascriptCallback callback, String emailAddress, String subject, String message) {
		// Need to send email
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);

        // The message/rfc822 type narrows the chooser to applications that handle email.
        sendIntent.setType("message/rfc822");
        sendIntent.putExtra(Intent.EXTRA_EMAIL , new String[]{emailAddress});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT   , message);

        try {
            context.startActivityForResult(Intent.createChooser(sendIntent, "Send mail using:"), EMAIL_REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            // With no email client installed, the failure is logged and returned to the page as
            // ErrorData.
            logger.fatal("No email clients: " + ex.getMessage());
            callback.callback(new ErrorData("No email clients: " + ex.getMessage()));
            return;
        }

        callback.callback(null);
    }

    /**
     * Send telemetry events to the registered TelemetryListener.
     * <p>
     *     We currently hand off exclusively to the telemetry listener, and if it fails we will not retry sending this data.
     *     To send data using the telemetry listener, one must be registered using {@link #setTelemetryListener}, and that
     *     code is responsible for managing retries at its end.
     * </p>
     *
     * @param events Telemetry information to send.
     * @return null if there are no sending failures, {@link ErrorData} describing the exception if the events could not be sent.
     */
    CallResponse sendTelemetry(List<TelemetryEvent> events) {
        // With no listener set, the events are dropped and null, meaning success, is returned. All
        // events without a timestamp get the same "now" value, and the passed events are modified
        // in place before being handed over.
        CallResponse response = null;
        if (telemetryListener != null) {
            final String now = Utils.formatAsCompactTime(System.currentTimeMillis());
            for (final TelemetryEvent e : events) {
                if (e.getTimestamp() == null) {
                    e.setTimestamp(now);
                }
            }

            try {
                telemetryListener.sendTelemetry(events);
            } catch (Exception e) {
                // Any exception from the listener becomes one ErrorData naming its class and
                // message; the events are not resent.
                response = new ErrorData("Exception: " + e.getClass().getName() + " :: " + e.getMessage());
            }
        }
        return response;
    }

    /**
     * This call attempts to change the current application mode.
     * @param targetAppMode Mode to switch to.
     * @return null for success, or ErrorData describing the reason for failure.
     */
    CallResponse setOriginAppMode(String targetAppMode) {
        // Called from the page. An unknown mode string gives ErrorData. A known mode is attached
        // with notification on, so VIEW_CHANGE_STARTING fires when the mode really changes; unlike
        // showView it does not call back into the page.
        logger.debug("Set app mode = '" + targetAppMode + "' from '" + currentAttachment + "'");
        CallResponse response = null;
        final ViewMode viewMode = ViewMode.lookup(targetAppMode);
        if (viewMode == null) {
            logger.warn("setOriginAppMode: Unsupported / Unknown mode: '" + targetAppMode + "'");
            response = new ErrorData("setOriginAppMode does not support '" + targetAppMode+"'");
        } else {
            setInnerMode(viewMode, true);
        }
        return response;
    }

    /**
     * Parses the JSON request and stores it. If any type changed, the login status is recomputed
     * from the "origin" cache and LOGIN_STATE_CHANGED is fired with the map of changes. Returns
     * null when every change succeeded, and the failure record otherwise.
     */
    LoginStateManager.StateChangeFailureRecord storeLoginState(String loginState) {
        // parse the incoming JSON information
        final LoginStateChangeRequest request = getJsonWrapper().fromJson(loginState, LoginStateChangeRequest.class);

        final LoginStateManager.StateChangeFailureRecord result = getLoginStateManager().storeLoginState(request);

        // if anything changed, we need to fire off a LOGIN_STATE_CHANGED notification
        final Map<String, String> successfullyChanged = result.getSuccessfullyChanges();
        // Even a partly failed request fires notifications for the types that did change.
        if (!successfullyChanged.isEmpty()) {
            // login state changed - so check if authentication data cache contains origin and
            // make a decision on origin live/anonymous based on that

            final AuthenticateData originAuthenticateData = getLoginStateManager().getCachedData("origin");
            // A cached access token means LIVE_USER; anything else means ANONYMOUS.
            // updateLoginStatus fires only when this differs from the current status.
            if (originAuthenticateData != null && originAuthenticateData.getAccessToken() != null) {
                // Origin user seems to be logged in
                updateLoginStatus(Origin.LoginStatus.LIVE_USER);
            } else {
                // either Origin authentication data is not available yet (login happening) or needs a token update (OAUTH_FAIL)
                updateLoginStatus(Origin.LoginStatus.ANONYMOUS);
            }

            // The payload is the JSON form of the map of changes keyed by login type.
            notificationCentre.fireNotification("LOGIN_STATE_CHANGED",
                    getJsonWrapper().toJson(successfullyChanged));
        }

        // request may have failed to load (successfully changed may be a subset of input)
        return !result.isSuccessful() ? result : null;
	}



    /**
     * Reads straight from the configuration, so it needs loadOrigin to have created it.
     */
    String getApplicationLoaderUrl() {
        return config.getApplicationLoaderUrl();
    }

    String getServerEndpointUrl() {
        return config.getServerEndpointUrl();
    }

    /**
     * Events raised by the page are passed to listeners unchanged, with the event type as the
     * notification name.
     */
    void eventNotification(String eventType, String eventData) {
        notificationCentre.fireNotification(eventType, eventData);
    }

	/* *************************************************************************
	 *  Core Methods for Origin (based on the native interfaces defined by Origin Core)
     * *************************************************************************/

    public void setLanguage(String language) {
        // Stores the language for getDesiredLanguage and tells the page at once; unlike showView
        // this call is not deferred until initialisation.
        logger.trace("request to change langauge: " + language);

        // TODO - should probably move this out of here once we have Language as a supported type
        desiredLanguage = language;
        jsBridge.executeJavascript(placeholderNullNativeCallback, "O.Public.Language.set", language);
    }

	/* *************************************************************************
	 *  Java Only methods (values detached from their fixed view elements)
     * *************************************************************************/

    /**
     * Get the application context.
     * @return a {@link Activity} instance is returned to allow developers to manage and
     *         modify the context/display if desired.
     */
    Activity getContext() {
        return context;
    }

    /**
     * Gets the preferred language that Origin should use.
     *
     * <p>
     *     This is just what the rest of the application tells us is the 'language we're in'.
     * </p>
     *
     * @return Language to be using. If no language is set, the return value is null.
     */
    public String getDesiredLanguage() {
        return desiredLanguage;
    }

    /**
     * Gets the screen pixel dimensions of the context being used by Origin.
     * @return display of the window currently being attached to
     */
    public Display getDisplay() {
		// Returns the default display of the activity's window manager, which is the same display
		// for every attachment point.
		return context.getWindowManager().getDefaultDisplay();
	}

	/* *************************************************************************
	 * ORIGIN CORE METHODS
     * *************************************************************************/

    /**
     * Get the view element (attachment point) for the given view.
     * @param viewMode mode (view mode) to get the view element for.
     * @return the attachment point for the given view mode.
     */
    public View getViewElement(ViewMode viewMode) {
        // Public view of getViewElement0; callers receive the frame layout as a plain View.
        return getViewElement0(viewMode);
    }

    /**
     * Maps LOGO, DISCOVERY_STRIP and EXPANDED to their frame layouts. HIDDEN and null have no
     * attachment point and return null, so callers that attach views must exclude HIDDEN first.
     */
    private FrameLayout getViewElement0(ViewMode viewMode) {
        FrameLayout viewElement = null;
        if (viewMode == null) {
            logger.debug("Null is not a vaid view");
        }
        else {
            switch (viewMode) {
                case LOGO:
                    viewElement = logoView;
                    break;
                case DISCOVERY_STRIP:
                    viewElement = discoView;
                    break;
                case EXPANDED:
                    viewElement = expandedView;
                    break;
                case HIDDEN:
                default:
                    logger.debug("Could not get view for '" + viewMode + "'");
                    viewElement = null;
                    break;
            }
        }
        return viewElement;
    }

    /**
     * Gets the current mode of the Origin view.
     * @return mode of the Origin view.
     */
	public ViewMode getViewState() {
		// This is the mode recorded by the last UI-thread attach, not a mode still waiting to be
		// posted.
		return currentAttachment;
	}

	/**
	 * Attempts to show the specified view mode, all changes to the current
	 * view element state will be made asynchronously.
	 *
	 * @param mode display mode.
	 */
	public void showView(final ViewMode mode) {
        // Before initialisation the call is queued as a runnable that calls showView again; by the
        // time it runs the flag is set, so it takes the else branch. Afterwards the web view is
        // moved natively without a notification and the page is told the new mode.
        if (!isInitialised()) {
            logger.trace("Deferring execution of showView: " + mode);
            deferExecutionUntilInitialisation(new Runnable() {
                @Override
                public void run() {
                    showView(mode);
                }
            });
        } else {
            setInnerMode(mode, false);
            jsBridge.executeJavascript(placeholderNullNativeCallback, "O.Public.Mode.set", mode.modeString);
        }
	}

    /**
     * The login details come straight from the cached login data; nothing is fetched here.
     */
    public Map<String, AuthenticateData> getLoginDetails() {
        // the details come straight from the login state cache
        return getLoginStateManager().getCachedLoginDetails();
    }

    /**
     * Determines the current login status for Origin.
     * @return current login status.
     */
    public Origin.LoginStatus getLoginStatus() {
        return m_loginStatus;
    }

    /**
     * Throws IllegalStateException before initialisation. With no cache yet it starts an
     * asynchronous refresh and returns null at once. For example, the first call returns null; a
     * call after FRIEND_LIST_UPDATE has fired returns the unmodifiable list.
     */
    public List<Friend> getCachedFriendsList() {
        checkInitialised("getCachedFriendsList");

        if (friendsListCache == null) {
            refreshFriendsList();
        }

        return friendsListCache;
    }

    /**
     * The count changes only through logoBadgeCountUpdatePush and starts at zero.
     */
    public int getLogoBadgeCount() {
        // the value is kept up to date by OriginInternalPushListener#logoBadgeCountUpdatePush
        return m_badgeCount;
    }

    /**
     * Begin asynchronous refresh of the cached player friends list.
     * The cached friends list can be accessed via a call to {@link #getCachedFriendsList}.
     */
    public void refreshFriendsList() {
        // The reply is handled by friendsNativeCallback, which replaces the cache and fires
        // FRIEND_LIST_UPDATE.
        jsBridge.executeJavascript(friendsNativeCallback, "O.Public.User.Friends.get");
    }

    /**
     * Deferred in the same way as showView. Once initialised it switches to EXPANDED only when not
     * already there, then asks the page to show the route.
     */
    public void showExpandedPage(final String route) {
        if (!isInitialised()) {
            logger.trace("Deferring execution of showExpandedPage: " + route);
            deferExecutionUntilInitialisation(new Runnable() {
                @Override
                public void run() {
                    showExpandedPage(route);
                }
            });
        } else {
            if (currentAttachment != ViewMode.EXPANDED) {
                showView(ViewMode.EXPANDED);
            }
            jsBridge.executeJavascript(placeholderNullNativeCallback, "O.Public.Route.set", route);
        }
    }


    /**
     * Returns true when a login was started and false otherwise. Any cached data for the type
     * blocks the attempt. "facebook" starts a Facebook login and, on a non-error result, tells the
     * page through the direct-login script call. "origin" opens the login route in the expanded
     * page.
     */
    public boolean directLogin(final String type, final String scope) {
        // ensure we are not trying to login if we are already logged in
        final AuthenticateData authenticateData = getLoginStateManager().getCachedData(type);
        if (authenticateData != null) {
            logger.debug("Already appear to be logged in for '" + type + "' - will not attempt login");
            return false;
        }

        // Locale.US keeps the lowercasing stable whatever the device locale, so "FACEBOOK" still
        // matches.
        final String lowerCaseType = type.toLowerCase(Locale.US);
        if ("facebook".equals(lowerCaseType)) {
            // check that facebook bridge is allowed to authenticate
            final FacebookBridge fbBridge = getFacebookBridge();
            if (fbBridge == null) {
                logger.debug("Facebook bridge not available - cannot direct login to facebook");
                return false;
            }

            final JavascriptCallback callback = new JavascriptCallback() {
                public void callback(CallResponse response) {
                    // only need to update java and webpage status if there was no error
                    if (!(response instanceof ErrorData)) {
                        // method was executed properly - so we can update JS state with new info (account refresh needed)
                        jsBridge.executeJavascript(placeholderNullNativeCallback, TEMP_JS_CALL_FOR_DIRECT_LOGIN_SUCCESS, "facebook", response);
                    }
                }
            };

            // Unlike authenticate, this uses the two-argument login with no forced legacy flag and
            // fires no LOGIN_STATE_CHANGED notification itself.
            fbBridge.login(callback, scope);
            return true;
        } else if ("origin".equals(lowerCaseType)) {
            // The result of the origin login arrives later from the page, so true here only means
            // the page was opened.
            showExpandedPage(ORIGIN_DIRECT_LOGIN_PAGE);
            return true;
        }

        logger.debug("Unsupported login type '" + lowerCaseType + "'");
        return false;
    }

    public void directLogout() {
        // pass on the direct logout request
        jsBridge.executeJavascript(placeholderNullNativeCallback, TEMP_JS_CALL_FOR_DIRECT_LOGOUT);
    }

    public boolean isInitialised() {
        // Reads the flag set only by a successful initialisation event.
        return initialised.get();
    }

    public void setTelemetryListener(TelemetryListener telemetryListener) {
        logger.debug("Changing telemetry listener to " + telemetryListener);
        // Passing null makes sendTelemetry drop events from then on.
        this.telemetryListener = telemetryListener;
    }

    /**
     * Registration, removal and listener bookkeeping are all left to the notification centre.
     */
    public OriginNotificationListenerEntry addNotificationListener(OriginNotificationListener listener) {
        return notificationCentre.addListener(listener);
    }

    public <T extends OriginNotificationListener> OriginNotificationListenerEntry addNotificationListener(Class<T> listenerClass, T listener) {
        return notificationCentre.addListener(listenerClass, listener);
    }

    public void removeNotificationListener(OriginNotificationListener listener) {
        notificationCentre.removeListener(listener);
    }

    public <T extends OriginNotificationListener> void removeNotificationListener(Class<T> listenerClass, T listener) {
        notificationCentre.removeListener(listenerClass, listener);
    }

    /* *************************************************************************
     *                Methods used only internally to the OriginLibrary implementation
     * *************************************************************************/

    LoginStateManager getLoginStateManager() {
        return loginStateManager;
    }

    public WebView getWebView() {
        return webView;
    }

    public JavascriptBridge getJavascriptBridge() {
        return jsBridge;
    }

    /**
     * Created lazily. When the Facebook component is absent the field stays null, so each call
     * tries again and returns null.
     */
    FacebookBridge getFacebookBridge() {
        if (fbBridge == null) {
            fbBridge = acquireFacebookBridge();
        }
        return fbBridge;
    }

    OriginConfiguration getConfig() {
        // Hands out a new OriginConfiguration built from the active one rather than the field
        // itself.
        return new OriginConfiguration(config);
    }

    NotificationCentre getNotificationCentre() {
        return notificationCentre;
    }

    LoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    JsonWrapper getJsonWrapper() {
        return jsonWrapper;
    }

    void deferExecutionUntilInitialisation(Runnable action) {
        // Queued actions run only when originInitialisationSuccessful fires for the first time,
        // and then on the UI thread.
        deferredExecutionQueue.add(action);
    }

    /**
     * Replaces the cache with an unmodifiable list. Null updates give an empty list, not null, so
     * getCachedFriendsList does not start another refresh after such a push. The list is fully
     * built before assignment, so readers see either the old list or the new one.
     */
    private void updateFriendCache(Friend[] updates) {
        final List<Friend> newFriendsListCache = new ArrayList<Friend>();
        // build the new list completely before publishing it as the cache
        if (updates != null) {
            newFriendsListCache.addAll(Arrays.asList(updates));
        }
        friendsListCache = Collections.unmodifiableList(newFriendsListCache);
    }

    /* *************************************************************************
     *                     Methods protected for use inside the package only
     * *************************************************************************/

    /**
     * Attaches the web view onto the view element of the given mode.
     * @param mode the mode to attach to
     * @param triggerNotification whether to fire a VIEW_CHANGE_STARTING notification
     */
	void setInnerMode(ViewMode mode, boolean triggerNotification) {
        // make any external mode change be done on the main ui thread
        attachView(mode, triggerNotification);
    }

    /**
     * Does nothing when the mode is already current. Otherwise the optional screenshot is taken on
     * the calling thread and the view move is posted to the UI thread. currentAttachment is
     * updated only inside that runnable, so a second call made before it runs still compares
     * against the old mode.
     */
    private void attachView(final ViewMode mode, final boolean makeNotification) {
        if (currentAttachment == mode) {
            logger.debug("already attached onto '" + currentAttachment.prettyName + "' view");
        } else {
            // A null mode is rejected only when it differs from the current one, before any UI
            // work is posted.
            if (mode == null) {
                throw new NullPointerException("NULL is not a valid view to attach to");
            }

            logger.trace("attached view onto '" + mode.prettyName + "' view from '" + currentAttachment.prettyName + "' view");
            final View prerenderedReplacement = anyThread_generatePrerenderedReplacement();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uiThread_attachView( mode, prerenderedReplacement );

                    // let the notification centre know that the view would like to go into *mode* mode
                    if ( makeNotification ) {
                        // The notification goes out after the web view has moved, with the
                        // target's modeString as target_mode.
                        notificationCentre.fireNotification("VIEW_CHANGE_STARTING", "{\"target_mode\":\"" + mode.modeString + "\"}");
                    }
                }
            });
        }
    }

    /**
     * Only when leaving DISCOVERY_STRIP and the configuration asks for it, it captures the strip
     * and wraps the capture in an image view using the fixed arguments shown; otherwise, or when
     * the capture is null, it returns null.
     */
    private View anyThread_generatePrerenderedReplacement() {
        // let the application pick a transition kind - if the application requests transparent discovery strip
        // screen shots, we will generate a screen shot for the application to render upon
        View prerenderedReplacement = null;
        if (currentAttachment == ViewMode.DISCOVERY_STRIP && config.isCreationOfDiscoveryStripImageOnTransitionDesired()) {
            final FrameLayout frameLayoutToGetScreenShotFrom = getViewElement0(currentAttachment);
            final Bitmap screenshot = commonAndroidComponentFactory.getScreenshot(frameLayoutToGetScreenShotFrom);
            if (screenshot != null) {
                // create image view with overlaid alpha layer onto from an image bitmap
                prerenderedReplacement = commonAndroidComponentFactory.createImageViewWithAlphaLayer(context,
                        screenshot,
                        153,
                        0);
            }
            logger.debug("Snapshot of discovery strip taken");
        }
        return prerenderedReplacement;
    }

    /**
     * Removes the web view from its current frame layout and leaves the replacement image in its
     * place so the strip does not go blank; the recorded mode becomes HIDDEN either way.
     */
    private void uiThread_detachView(View prerenderedReplacement) {
        if (currentAttachment != ViewMode.HIDDEN) {
            final FrameLayout dest = getViewElement0(currentAttachment);
            dest.removeView(webView);

            // put the replacement on top
            if (prerenderedReplacement != null) {
                dest.addView(prerenderedReplacement);
            }
        }
        currentAttachment = ViewMode.HIDDEN;
    }

    /**
     * Detaches from the old frame layout, clears the new one, adds the web view at full size,
     * gives it focus and installs the touch listener, then records the mode. For example,
     * DISCOVERY_STRIP to EXPANDED leaves a screenshot in the strip and the web view in the
     * expanded frame.
     */
    private void uiThread_attachView(ViewMode mode, View prerenderedReplacement) {
        // detach the existing view if needed
        if (currentAttachment != ViewMode.HIDDEN) {
            uiThread_detachView(prerenderedReplacement);
        }

        // attach to the new view if needed
        if (mode != ViewMode.HIDDEN) {
            final FrameLayout dest = getViewElement0(mode);
            // Only removeAllViews if mode is not Hidden view.
            dest.removeAllViews();
            if (mode != ViewMode.HIDDEN) {
                dest.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            requestWebViewFocus();

            // Set View Listener to set focus upon touch.
            webView.setOnTouchListener(ON_TOUCH_LISTENER);
        }

        // Recorded last, after the detach step has briefly set it to HIDDEN.
        currentAttachment = mode;
    }

    /**
     * The first success sets the flag and then drains the deferred queue, posting each action to
     * the UI thread in the order it was added; later successes do nothing. The constructor
     * registers this listener with executeOnce.
     */
    @Override
    public boolean originInitialisationSuccessful() {
        logger.info("INITIALISATION EVENT RECEIVED - SUCCESSFUL");
        if (!isInitialised()) {
            // we can mark Origin as initialised at this point
            initialised.set(true);
            // deal with any outstanding deferred execution requests
            while (!deferredExecutionQueue.isEmpty()) {
                final Runnable deferredExecutable = deferredExecutionQueue.remove();
                runOnUiThread(deferredExecutable);
            }
        }
        // no used for the listener
        return false;
    }

    /**
     * A failed initialisation marks the user OFFLINE_USER and leaves the flag false, so deferred
     * actions stay queued.
     */
    @Override
    public boolean originInitialisationFailure() {
        updateLoginStatus(Origin.LoginStatus.OFFLINE_USER);
        // for now - we do not attempt to do anything fancy with this event
        logger.info("INITIALISATION EVENT RECEIVED - FAILURE");
        return false;
    }

    /**
     * A friend list pushed by the page takes the same path as a requested refresh: the cache is
     * replaced and FRIEND_LIST_UPDATE fires.
     */
    @Override
    public boolean friendListUpdatePush(Friend[] updates) {
        // refresh the cache without blocking
        updateFriendCache(updates);

        // let any listeners know that the friends list has been updated
        eventNotification(NotificationCentre.KnownEvents.FRIEND_LIST_UPDATE.name(), "{}");

        // does not mean anything for the listener
        return false;
    }

    @Override
    public boolean logoBadgeCountUpdatePush(int badgeCount) {
        // Fires only on a change: 0 to 3 sends BADGE_COUNT_UPDATED with {"badgeTotal":3}, while 3
        // to 3 sends nothing.
        if (m_badgeCount != badgeCount) {
            m_badgeCount = badgeCount;
            eventNotification(NotificationCentre.KnownEvents.BADGE_COUNT_UPDATED.name(), "{\"badgeTotal\":" + Integer.toString(m_badgeCount) + "}");
        }
        // does not mean anything for the listener
        return false;
    }

    // just for debugging purposes
    public String toString() {
    	return "<Origin Core>";
    }

    /**
     * Replaces the cached bridge; passing null makes the next getFacebookBridge call try to create
     * one again.
     */
    void setFacebookBridge(FacebookBridge fbBridge) {
        this.fbBridge = fbBridge;
    }

    /**
     * Checks whether the Nimble Facebook component is available.
     */
    boolean facebookClassExists() {
        // The Facebook component counts as present when Base has a component registered under this
        // name.
        return Base.getComponent("com.ea.nimble.facebook") != null;
    }


    /* *************************************************************************
     * Private Utility Methods
     * *************************************************************************/

    void runOnUiThread(Runnable action) {
        // Activity.runOnUiThread runs the action at once when called on the UI thread and posts it
        // otherwise.
        context.runOnUiThread(action);
    }

    /**
     * From API level 11 the static AsyncTask.execute runs the action on the serial background
     * executor; older versions run it inside a one-off AsyncTask instead.
     */
    @SuppressLint("NewApi")
    void runOffUiThread(Runnable action) {
        // TODO make a better mechanism for running off the ui thread - just a placeholder implementation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AsyncTask.execute(action);
        } else {
            // fallback for older platform versions
            new AsyncTask<Runnable, Void, Object>() {
                @Override
                protected Object doInBackground(Runnable... actions) {
                    for (final Runnable action : actions) {
                        action.run();
                    }
                    return null;
                }
            }.execute(action);
        }
    }

    private void checkInitialised(String attemptedMethod) {
        // Guards public getters that need the page's data; currently only getCachedFriendsList
        // calls it.
        if (!isInitialised()) {
            // We should not allow the library to be used when it is not yet
            // fully initialised.
            throw new IllegalStateException("Call to '" + attemptedMethod + "' before fully initialised");
        }
    }

    void requestWebViewFocus() {
        // FOCUS_DOWN is the direction hint passed to requestFocus.
        webView.requestFocus(View.FOCUS_DOWN);
    }

    ////////////////////////////////////////////////////////////////////////////////////

    class AuthenticateJavascriptCallback implements JavascriptCallback {
        /**
         * The type is kept as given, so its case is used as the key in the change notification.
         */
        final String authenticateType;
        final JavascriptCallback originalCallback;

        AuthenticateJavascriptCallback(String authenticateType, JavascriptCallback originalCallback) {
            this.authenticateType = authenticateType;
            this.originalCallback = originalCallback;
        }

        @Override
        public void callback(CallResponse ret) {
            // when a login succeeds, we need to fire the LOGIN_STATE_CHANGED notification
            if (!(ret instanceof ErrorData)) {
                // For example, a successful "facebook" login fires LOGIN_STATE_CHANGED with the
                // JSON form of the map {facebook=update}; an ErrorData result fires nothing but is
                // still passed on.
                final Map<String, String> changedMap = Collections.singletonMap(authenticateType, "update");
                getNotificationCentre().fireNotification("LOGIN_STATE_CHANGED",
                        getJsonWrapper().toJson(changedMap));
            }

            // pass on the internal callback result
            originalCallback.callback(ret);
        }
    }

    /**
     * Reply handler for the page's friend list call; the returned array is decoded as Friend[]
     * because of the class passed to super.
     */
    class FriendsListCallback extends NativeCallback<Friend[]> {
        FriendsListCallback() {
            super(Friend[].class);
        }

        @Override
        public CallResponse processCallback(Friend[] updates) {
            // Replaces the cache and tells listeners, then returns null so the bridge has no reply
            // to send.
            updateFriendCache(updates);
            eventNotification(NotificationCentre.KnownEvents.FRIEND_LIST_UPDATE.name(), "{}");
            return null;
        }

        /**
         * notifyAll needs the monitor of this callback, hence the synchronized block on this.
         */
        private void wakeBlockedGet() {
            // Wake up any thread that wanted to be notified.
            synchronized (this) {
                notifyAll();
            }
        }

        @Override
        public void processCallbackException(Object exceptionData){
            // A script exception leaves the previous cache untouched.
            logger.error("Failed to load friends due to thrown JS exception: " + exceptionData);
        }
    }

    /**
     * Forwards the activity lifecycle into this library.
     */
    class InternalActivityCallbacks implements ActivityCallbacks {
        /**
         * Lazily created under its own tag, and distinct from the outer class's logger field,
         * which it hides here.
         */
        private Logger logger;

        private Logger logger() {
            if (logger == null) {
                logger = getLoggerFactory().createLogger("Origin_AC");
            }
            return logger;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            OriginLibrary.this.onCreate(savedInstanceState);
        }

        @Override
        public void onRestoreInstanceState(Bundle outState) {
            OriginLibrary.this.onRestoreInstanceState(outState);
        }

        /**
         * onStart and onResume are only logged and have no matching method in the library.
         */
        @Override
        public void onStart() {
            logger().debug("onStart");
        }

        @Override
        public void onResume() {
            logger().debug("onResume");
        }

        @Override
        public void onRestart() {
            OriginLibrary.this.onRestart();
        }

        @Override
        public void onPause() {
            OriginLibrary.this.onPause();
        }

        @Override
        public void onStop() {
            OriginLibrary.this.onStop();
        }

        @Override
        public void onDestroy() {
            OriginLibrary.this.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            OriginLibrary.this.onSaveInstanceState(outState);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            OriginLibrary.this.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            OriginLibrary.this.onWindowFocusChanged(hasFocus);
        }

        /**
         * The host should run its default back action only when this returns true.
         */
        @Override
        public boolean onBackPressed() {
            return OriginLibrary.this.onBackPressed();
        }
    }

    /**
     * Records the mode without moving the web view or firing a notification; the next attachView
     * compares against this value.
     */
    void setInternalMode(ViewMode mode){
        currentAttachment = mode;
    }

    /**
     * Delete all persisted login data
     * @param userIsLoggedIn if true, the cached logins are logged out rather than deleted
     */
    public void deleteLoginData( final boolean userIsLoggedIn ) {
        // first, update login status to ANONYMOUS
        updateLoginStatus(Origin.LoginStatus.ANONYMOUS);

        // next, store a login change request marking every cached type as "logout" or "delete"
        final String opt = userIsLoggedIn ? "logout" : "delete";

        // The status becomes ANONYMOUS first, firing LOGIN_STATUS_CHANGED if it changes. Every
        // cached type is then stored as "logout" or "delete" straight through the login state
        // manager, so unlike storeLoginState no LOGIN_STATE_CHANGED notification fires.
        final LoginStateManager lsm = getLoginStateManager();

        if( lsm != null ) {
            final LoginStateChangeRequest request = new LoginStateChangeRequest();

            for (final String type : lsm.getCachedTypes()) {
                request.put(type, new LoginStateChangeData(opt, null));
            }
            // The request covers only types cached at this moment; with none cached an empty
            // request is stored.
            lsm.storeLoginState( request );

            // Facebook also has it's own login state
            if( getFacebookBridge() != null ) {
                // getFacebookBridge has just returned non-null, so fbBridge is set; reloading its
                // settings picks up its own login state.
                fbBridge.loadSettings();
            }
        }
    }

    /**
     * Any exception from the permission check is logged and counted as not granted.
     */
    public boolean checkSendSmsPermission(){
    	boolean bSendSms = false;

    	try{
	    	if( context.checkCallingOrSelfPermission(sendSmsPermission) == PackageManager.PERMISSION_GRANTED )
	    		bSendSms = true;
    	}
    	catch( Exception e ){
    		logger.warn( "checkSendSmsPermission: " + e.getMessage() );
    	}
    	return bSendSms;
    }

    public boolean deviceSupportsTelephony( ){
    	boolean telephony = false;

    	// Without an activity there is nothing to query, so the answer is false.
    	if( context != null )
    		telephony = context.getPackageManager().hasSystemFeature( PackageManager.FEATURE_TELEPHONY );

    	return telephony;
    }

    /**
     * On every network broadcast it reloads when the network is OK (loadOrigin is a no-op when
     * nothing changed) and always tells the web view whether the network is available.
     */
    private BroadcastReceiver m_networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onDestroy nulls this field, so a broadcast already on its way after destruction is
            // logged and skipped.
            if( m_networkChangeReceiver != null ) {
                Network.Status status = Network.getComponent().getStatus();
                final boolean isNetworkAvailable = (status == Network.Status.OK);

                if (isNetworkAvailable) {
                    // Start loading the bootstrap.
                    loadOrigin();
                }
                // Runs for both up and down, so the page's view of connectivity follows each
                // broadcast.
                webView.setNetworkAvailable(isNetworkAvailable);
            } else {
                Log.Helper.LOGD("ORIGIN::Event receiver fired, but component shutdown. Skipping action accessing other components.");
            }
        }
    };

    /**
     * Environment data changes always go to loadOrigin, which reloads only when the sell id or a
     * URL differs.
     */
    private BroadcastReceiver m_synergyEnvironmentUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadOrigin();
        }
    };
}
