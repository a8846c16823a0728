/*
 * Collects device and library facts into a map keyed by dotted names, filled once in the
 * constructor. The values come from the OriginLibrary peer, the Nimble and Synergy components, the
 * default Locale and the peer's Display. As a TreeMap, it iterates its keys in alphabetical order,
 * and its values mix Integer, Float, Boolean and String.
 */
package com.lansarix.json;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.SynergyEnvironment;
import com.lansarix.OriginLibrary;

import java.util.Locale;
import java.util.TreeMap;

public class DeviceData extends TreeMap<String, Object> implements CallResponse {

    /**
     * The peer must return a non-null Display, since its rotation, size and metrics are read
     * without a check.
     */
    @SuppressWarnings({"deprecation", "boxing"})
    @SuppressLint("NewApi")
    public DeviceData(OriginLibrary peer) {
        super();
        // The major version is an Integer while the minor version is a String.
        put("origin.api.version.major", 0);
        put("origin.api.version.minor", "draft 1");

        // JavaScript interface
        put("origin.api.support.getGameID", true);
        // SMS is supported only if the device has telephony and we have permission to send SMS
        put("origin.api.support.sendSMS", peer.deviceSupportsTelephony() && peer.checkSendSmsPermission());
        put("origin.api.support.sendEmail", true);
        put("origin.api.support.launchAppStore", true);

        // origin information
        put("origin.application.id", peer.getApplicationId());
        put("origin.application.language.desired", ApplicationEnvironment.getComponent().getApplicationLanguageCode());

        // Synergy
        put("synergy.id", SynergyEnvironment.getComponent().getSynergyId());

        // Device Information
        put("device.os.type", "android");
        // Stored as the integer API level, not a release name.
        put("device.os.version", Build.VERSION.SDK_INT);
        put("device.id", SynergyEnvironment.getComponent().getEADeviceId());

        Display display = peer.getDisplay();
        // Stays null if getRotation returns anything other than the four Surface constants, and
        // the orientation entry is then stored as null.
        Integer rotation = null;
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }
        // set the device locale
        Locale defaultLocale = Locale.getDefault();
        // header of the language tag
        String language = defaultLocale.getLanguage();
        // Examples: language "en" with country "us" gives "en-US", and "en" with no country gives
        // "en". An empty language leaves out the device.locale key entirely.
        if (language != null) {
            language = language.trim();
            if (language.length() != 0) {
                String country = defaultLocale.getCountry();
                if (country != null) {
                    country = country.trim();
                    if (country.length() != 0) {
                        // Must use Locale.US to ensure that it does not use a localized language.
                        language += "-" + country.toUpperCase(Locale.US);
                    }
                }
                put("device.locale", language);
            }
        }

        int screenWidth = 0;
        int screenHeight = 0;
        // getSize is used from API 13 on, and older devices fall back to the deprecated width and
        // height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point point = new Point();
            display.getSize(point);
            screenWidth = point.x;
            screenHeight = point.y;
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }

        put("device.screen.width", screenWidth);
        put("device.screen.height", screenHeight);
        put("device.screen.orientation", rotation);

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // densityDpi is an int bucket, while xdpi and ydpi are the float physical densities.
        put("device.screen.dpi", metrics.densityDpi);
        put("device.screen.xdpi", metrics.xdpi);
        put("device.screen.ydpi", metrics.ydpi);
    }
}
