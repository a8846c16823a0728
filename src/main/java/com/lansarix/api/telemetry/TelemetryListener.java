/*
 * Receives events in batches, as lists; Origin.setTelemetryListener installs the listener.
 */
package com.lansarix.api.telemetry;

import java.util.List;

/**
 * Sends the page's telemetry events on.
 */
public interface TelemetryListener {
    void sendTelemetry(List<TelemetryEvent> events);
}
