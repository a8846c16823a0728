/*
 * Selects the server set. SynergyEnvironment checks only for CUSTOMIZED, where it takes the
 * director URL from preferences.
 */
package com.ea.nimble;

/**
 * The server set Nimble talks to, read from the string resource nimble_configuration. In
 * CUSTOMIZED the server addresses come from the default SharedPreferences.
 */
public enum NimbleConfiguration
{
    INTEGRATION,
    STAGE,
    LIVE,
    CUSTOMIZED
}
