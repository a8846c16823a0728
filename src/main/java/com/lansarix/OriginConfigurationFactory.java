/*
 * Builds an OriginConfiguration for one NimbleConfiguration value. The bootstrap URL is always the
 * bundled asset page, and two parallel switches pick the application loader URL and the server
 * endpoint URL for the same environment. LIVE, STAGE and INTEGRATION map to fixed URLs, and STAGE
 * uses the STABLE constants. CUSTOMIZED reads both URLs from the default shared preferences and
 * falls back to the live URLs. Any other value leaves both URLs null.
 */
package com.lansarix;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.NimbleConfiguration;
import com.lansarix.api.OriginConfiguration;

class OriginConfigurationFactory {
    private static final String DEFAULT_BOOTSTRAP_URL = "file:///android_asset/bootstrap.html";
    private static final String LIVE_SERVER_ENDPOINT_URL = "https://live.service.example/api/";
    private static final String LIVE_APP_LOADER_URL = "https://live.service.example/loader/mobile/android/";
    private static final String QA_SERVER_ENDPOINT_URL = "https://qa.service.example/api/";
    private static final String QA_APP_LOADER_URL = "https://qa.service.example/loader/mobile/android/";
    private static final String STABLE_SERVER_ENDPOINT_URL = "https://stable.service.example/api/";
    private static final String STABLE_APP_LOADER_URL = "https://stable.service.example/loader/mobile/android/";
    private static final String INTEGRATION_SERVER_ENDPOINT_URL = "https://int.service.example/api/";
    private static final String INTEGRATION_APP_LOADER_URL = "https://int.service.example/loader/mobile/android/";

    /**
     * Only the static factory method is used, so instances are never created.
     */
    private OriginConfigurationFactory() {
    }

    /**
     * Switching on the enum means a null nimbleConfiguration throws NullPointerException before
     * any URL is chosen, and the returned config still has its bootstrap URL set at that point.
     */
    static OriginConfiguration createForNimbleConfiguration(NimbleConfiguration nimbleConfiguration) {
        OriginConfiguration config = new OriginConfiguration();
        config.setBootstrapUrl(DEFAULT_BOOTSTRAP_URL);

        String appLoaderUrl;
        switch (nimbleConfiguration) {
            case LIVE:
                appLoaderUrl = LIVE_APP_LOADER_URL;
                break;
            case STAGE:
                appLoaderUrl = STABLE_APP_LOADER_URL;
                break;
            case INTEGRATION:
                appLoaderUrl = INTEGRATION_APP_LOADER_URL;
                break;
            case CUSTOMIZED:
                // The CUSTOMIZED case needs the ApplicationEnvironment component to be set up,
                // because the preferences come from its application context.
                SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(ApplicationEnvironment.getComponent().getApplicationContext());
                // If this key was never stored, the loader URL falls back to live. Each key falls
                // back on its own, so a setup that stores only the endpoint still loads from the
                // live loader.
                appLoaderUrl = sharedPreference.getString("NimbleCustomizedOriginMSApplicationLoaderUrl", LIVE_APP_LOADER_URL);
                break;
            default:
                // Enum values not listed above set a null loader URL on the config rather than
                // failing.
                appLoaderUrl = null;
                break;
        }
        config.setApplicationLoaderUrl(appLoaderUrl);

        String serverEndpointUrl;
        // The cases here must stay in step with the first switch, or the loader and the endpoint
        // would point at different environments.
        switch (nimbleConfiguration) {
            case LIVE:
                serverEndpointUrl = LIVE_SERVER_ENDPOINT_URL;
                break;
            case STAGE:
                serverEndpointUrl = STABLE_SERVER_ENDPOINT_URL;
                break;
            case INTEGRATION:
                serverEndpointUrl = INTEGRATION_SERVER_ENDPOINT_URL;
                break;
            case CUSTOMIZED:
                SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(ApplicationEnvironment.getComponent().getApplicationContext());
                // Fallback works as at the loader key: a missing endpoint preference gives the
                // live endpoint.
                serverEndpointUrl = sharedPreference.getString("NimbleCustomizedOriginMSServerEndpointUrl", LIVE_SERVER_ENDPOINT_URL);
                break;
            default:
                serverEndpointUrl = null;
                break;
        }
        config.setServerEndpointUrl(serverEndpointUrl);
        return config;
    }
}
