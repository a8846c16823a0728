package com.ea.nimble.origin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.ApplicationLifecycle;
import com.ea.nimble.Base;
import com.ea.nimble.Component;
import com.ea.nimble.Log;
import com.ea.nimble.Utility;
import com.ea.nimble.tracking.Tracking;
import com.lansarix.api.ActivityCallbacks;
import com.lansarix.api.ViewMode;
import com.lansarix.api.telemetry.TelemetryEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This component provides access into the Origin subsystem.
 */
public class Origin extends Component
{
    /**
     * Mode Selectors
     */
    /// Panel is hidden
    public static final int UI_HIDDEN = 0;
    // Not mapped to any view mode
    public static final int UI_LOGO_UNUSED = 1;
    /// Discovery Strip is showing
    public static final int UI_STRIP = 2;
    /// Origin expanded view is showing
    public static final int UI_EXPAND = 3;

    /**
     * Page Selector
     */
    /// Login page
    public static final int PAGE_LOGIN = 0;
    /// Origin direct login page
    public static final int PAGE_ORIGIN_DIRECT_LOGIN = 1;
    /// Friends page
    public static final int PAGE_FRIENDS = 2;
    /// Redemption Page
    public static final int PAGE_REDEMPTION = 3;

    /**
     * Login status defines the state of initializing Origin.
     */
    public static enum LoginStatus {
        /** Not logged in as any user. **/
        ANONYMOUS,

        /** Attempting to login as a remotely authenticated user. **/
        AUTO_LOGGING_IN,

        /** Logged in as a remotely authenticated user. **/
        LIVE_USER,

        /** Logged in as an offline user. **/
        OFFLINE_USER;

        // ----------------------------------------------------------------------
        public String toString() {
            // Each string here must match the one fromString tests for, so that a status written
            // out as text reads back as the same constant. The default branch covers ANONYMOUS.
            String status;
            switch (this) {
                case AUTO_LOGGING_IN:
                    status = "autoLogin";
                    break;
                case LIVE_USER:
                status = "live";
                break;
                case OFFLINE_USER:
                    status = "offline";
                    break;
                default:
                    status = "anonymous";
                    break;
            }
            return status;
        }

        public static LoginStatus fromString(String status){
            // The literal is the receiver of equals, so a null status does not throw. Null or any
            // unrecognised text maps to ANONYMOUS.
            return "offline".equals(status) ? LoginStatus.OFFLINE_USER :
                        "live".equals(status) ? LoginStatus.LIVE_USER :
                            "autoLogin".equals(status) ? LoginStatus.AUTO_LOGGING_IN :
                                LoginStatus.ANONYMOUS;
        }
    }

    /**
     * The mode of the Discovery Data is passed along with the Ready
     * notification inside the userInfo NSDictionary with the key {@value #USER_INFO_MODE};
     */
    public static final String USER_INFO_MODE = "mode";

    /**
     * The result of the Mode switch is passed along with the ModeChange
     * notification inside the userInfo NSDictionary with the key {@value #USER_INFO_RESULT};
     */
    public static final String USER_INFO_RESULT = "result";

    /**
     * Observers will be notified when Origin is initialized.
     */
    public static final String NOTIFICATION_INITIALIZE = "nimble.notification.origin.initialize";

    /**
     * Observers will be notified when Origin mode changes.
     */
    public static final String NOTIFICATION_MODE_CHANGE = "nimble.notification.origin.modeChange";

    /**
     * Observers will be notified when logo badge count changes.
     */
    public static final String NOTIFICATION_LOGO_BADGE_COUNT_UPDATE = "nimble.notification.origin.badgeCountChange";

    /**
     * Observers will be notified when log in status changes.
     */
    public static final String NOTIFICATION_LOGIN_STATE_UPDATE = "nimble.notification.origin.loginUpdate";

    /**
     * Observers will be notified when friend list changes.
     */
    public static final String NOTIFICATION_FRIEND_LIST_UPDATE = "nimble.notification.origin.friendUpdate";


    ///////////////////////////////////////////////////////////////////////////////

    public static String COMPONENT_ID = "com.ea.nimble.origin";

    @Override public void setup() { }
    /**
     * Registering under COMPONENT_ID is what lets getComponent find this instance. The private
     * constructor means no other class can create one.
     */
    private static void initialize() {
        Origin originComp = new Origin();
        Base.registerComponent(originComp, COMPONENT_ID);
    }

    ///////////////////////////////////////////////////////////////////////////////
    /**
     * The core Origin functionality.
     */
    private com.lansarix.api.Origin m_origin;
    private ActivityCallbacks m_originCallbacks;
    /**
     * Simple delegate that passes the native Origin callbacks to interested parties
     * in Nimble.
     */
    private OriginSwitchboard m_switchboard;
    private BroadcastReceiver m_receiver;

    private Origin() { }

    @Override public void restore() {
        // Instantiate Origin when the component is restored.
        m_origin = new com.lansarix.api.Origin();
        // The callbacks come from this particular m_origin instance, so they must be fetched again
        // whenever m_origin is replaced.
        m_originCallbacks = m_origin.getActivityInterface();
        m_switchboard = new OriginSwitchboard(this, m_originCallbacks);
        // The switchboard is both the telemetry listener and the notification listener. It must
        // exist before either registration.
        m_origin.setTelemetryListener(m_switchboard);
        m_origin.addNotificationListener(m_switchboard);

        // Subscribe to the Activity Lifecycle callbacks from Application Env.
        ApplicationLifecycle.getComponent().registerActivityEventCallbacks(m_switchboard);

        // Subscribe to the Settings Language change event so that we can update Origin.
        m_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This reads m_origin when the broadcast arrives, not when the receiver is built.
                // It therefore depends on cleanup unregistering the receiver before m_origin is
                // set to null.
                m_origin.setLanguage(ApplicationEnvironment.getComponent().getApplicationLanguageCode());
            }
        };
        Utility.registerReceiver("nimble.notification.LanguageChanged", m_receiver);

    }

    @Override public void suspend() {
        // suspend and resume forward only onStop and onRestart. No other lifecycle calls are sent
        // to the callbacks here.
        m_originCallbacks.onStop();
    }

    @Override public void resume() {
        m_originCallbacks.onRestart();
    }

    @Override public void cleanup()  {
        // The receiver and the lifecycle callbacks are detached first, so no broadcast or activity
        // event can reach an m_origin that is being destroyed or is already null.
        Utility.unregisterReceiver(m_receiver);
        ApplicationLifecycle.getComponent().unregisterActivityEventCallbacks(m_switchboard);
        m_receiver = null;
        m_switchboard = null;
        // onDestroy runs before m_origin.destroy() because these callbacks belong to that
        // instance. m_originCallbacks is not cleared, so suspend or resume after cleanup would
        // still call it.
        m_originCallbacks.onDestroy();
        m_origin.destroy();
        m_origin = null;
    }

    @Override public void teardown() {}

    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Polling to check if Origin initialization finished.
     * @return True if initialized, else false.
     */
    public boolean isOriginReady() {
        // This and the other public accessors dereference m_origin. They are only usable between
        // restore and cleanup; otherwise they throw NullPointerException.
        return m_origin.isInitialised();
    }

    /**
     * A singleton instance of a View containing the Origin overlay. Caching of returned View is recommended per singleton design.
     *
     * @param mode The view mode of the returned Origin View. This value should be one of UI_*.
     * @return The Origin view.
     */
    public View getView(int mode) {
        // UI_LOGO_UNUSED or any other unmapped value becomes a null ViewMode, which is passed on
        // as is.
        return m_origin.getViewElement(modeToViewMode(mode));
    }

    /**
     * Returns the mode of the returned Origin View.
     *
     * @return One of UI_HIDDEN, UI_STRIP and UI_EXPAND, or -1 if the mode is unknown.
     */
    public int getCurrentMode(){
        return viewModeToMode(m_origin.getViewState());
    }

    /**
     * Sets Discovery Strip visibility
     *
     * To be notified of when the discovery data is ready, register for a {@link #NOTIFICATION_MODE_CHANGE}
     * notification.
     *
     * @param mode One of {@link #UI_STRIP}, {@link #UI_EXPAND} or {@link #UI_HIDDEN}
     */
    public void showView(int mode) {
        m_origin.showView(modeToViewMode(mode));
    }

    /**
     * Get the currently active authentication.
     *
     * @return A map of User authentications: <PLATFORM, LoginDetails>.
     */
    public Map<String, ? extends LoginDetails> getAuthentications() {
        return m_origin.getLoginDetails();
    }

    /**
     * Gets the login status.
     * @return the loginStatus
     */
    public LoginStatus getLoginStatus() {
        return m_origin.getLoginStatus();
    }

    /**
     * Gets the list of cached friends.
     */
    public List<? extends Friend> getFriendList() {
        return m_origin.getCachedFriendsList();
    }

    /**
     * Gets the recommended safe count of un-redeemed items.
     */
    public int getLogoBadgeCount() {
        return m_origin.getLogoBadgeCount();
    }

    /**
     * Pushes a page to display
     * @param pageId One of {@link #PAGE_LOGIN}, {@link #PAGE_ORIGIN_DIRECT_LOGIN}, {@link #PAGE_FRIENDS} or {@link #PAGE_REDEMPTION}
     */
    public void showPageById(int pageId) {
        String pageName;
        switch (pageId) {
            case PAGE_LOGIN:
                pageName = "login";
                break;
            case PAGE_ORIGIN_DIRECT_LOGIN:
                pageName = "login/origin";
                break;
            case PAGE_FRIENDS:
                pageName = "friends";
                break;
            case PAGE_REDEMPTION:
                pageName = "redemption";
                break;
            default:
                // An unknown id is logged and nothing is shown; showExpandedPage is never called
                // with a missing page name.
                Log.Helper.LOGE("Unknown page id %d", pageId);
                return;
        }
        m_origin.showExpandedPage(pageName);
    }

    public static Origin getComponent() {
        return (Origin) Base.getComponent(COMPONENT_ID);
    }

    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Maps an Origin view mode to one of UI_*, or -1 if it has no counterpart.
     */
    static int viewModeToMode(ViewMode viewMode) {
        int mode;
        // A switch on a null enum throws NullPointerException, so a null view state from the
        // library fails here instead of returning -1.
        switch (viewMode) {
            case HIDDEN:
                mode = UI_HIDDEN;
                break;
            case DISCOVERY_STRIP:
                mode = UI_STRIP;
                break;
            case EXPANDED:
                mode = UI_EXPAND;
                break;
            default:
                mode = -1;
                break;
        }
        return mode;
    }

    /**
     * Maps one of UI_* to an Origin view mode, or null if it has no counterpart.
     */
    static ViewMode modeToViewMode(int mode) {
        ViewMode viewMode;
        switch (mode) {
            case UI_HIDDEN:
                viewMode = ViewMode.HIDDEN;
                break;
            case UI_STRIP:
                viewMode = ViewMode.DISCOVERY_STRIP;
                break;
            case UI_EXPAND:
                viewMode = ViewMode.EXPANDED;
                break;
            default:
                viewMode = null;
                break;
        }
        return viewMode;
    }

    void sendTelemetry(List<TelemetryEvent> origin_telemetry_event_list)
    {
        // If no tracking component is registered, the whole batch is dropped without any log.
        Tracking tracker = (Tracking)Base.getComponent("com.ea.nimble.tracking");
        if (tracker != null)
        {
            // If a tracker exists, a null list throws here.
            for (TelemetryEvent event : origin_telemetry_event_list)
            {
                // Skip entries that are not events
                if (event.getType() != 0)
                {
                    // A fresh map is built for each event, so parameters never carry over between
                    // events.
                    Map<String, String> tracking_parameters = new HashMap<String, String>();
                    tracking_parameters.put("eventType", String.valueOf(event.getType()));

                    // Each slot is sent only when its type is non-zero and its value passes
                    // validString. For example, type 5 with slot 01 = (2, "abc") and slot 02 type
                    // 0 logs {eventType:"5", keyType01:"2", keyValue01:"abc"}.
                    if (event.getValueType01() != 0 && Utility.validString(event.getValue01()))
                    {
                        tracking_parameters.put("keyType01", String.valueOf(event.getValueType01()));
                        tracking_parameters.put("keyValue01", event.getValue01());
                    }

                    if (event.getValueType02() != 0 && Utility.validString(event.getValue02()))
                    {
                        tracking_parameters.put("keyType02", String.valueOf(event.getValueType02()));
                        tracking_parameters.put("keyValue02", event.getValue02());
                    }

                    if (event.getValueType03() != 0 && Utility.validString(event.getValue03()))
                    {
                        tracking_parameters.put("keyType03", String.valueOf(event.getValueType03()));
                        tracking_parameters.put("keyValue03", event.getValue03());
                    }

                    // Exactly one tracking event is logged per telemetry entry with a non-zero
                    // type.
                    tracker.logEvent("SYNERGYTRACKING::CUSTOM", tracking_parameters);
                }
            }
        }
    }
}
