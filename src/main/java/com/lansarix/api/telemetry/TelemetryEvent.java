/*
 * Carries one event as read from the page: a type code and three slots, each pairing an int value
 * type with a string value. Only the timestamp has a setter here; everything else can only be read
 * through getters.
 */
package com.lansarix.api.telemetry;

/**
 * One telemetry event from the page: its type, up to three typed values, and when it happened
 * (compact time).
 */
public class TelemetryEvent {
    /**
     * The int codes are passed through as received; nothing in this class interprets them.
     */
    private int type;
    private int valueType01;
    private String value01;
    private int valueType02;
    private String value02;
    private int valueType03;
    private String value03;
    private String timestamp;

    public int getType() {
        return type;
    }

    public int getValueType01() {
        return valueType01;
    }

    public String getValue01() {
        return value01;
    }

    public int getValueType02() {
        return valueType02;
    }

    public String getValue02() {
        return value02;
    }

    public int getValueType03() {
        return valueType03;
    }

    public String getValue03() {
        return value03;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
