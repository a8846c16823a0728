/*
 * Adds no fields to NetworkIdentity; it only also implements the imported Friend interface.
 */
package com.lansarix.json;

/**
 * A friend of the player, as the page lists them.
 */
public class Friend extends NetworkIdentity implements com.ea.nimble.origin.Friend {
    Friend() {
        super();
    }
}
