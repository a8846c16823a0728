/*
 * Declares the two initialisation outcomes as separate callbacks.
 */
package com.lansarix.api.notification;

/**
 * Told when the page reports that the overlay application has initialised
 * (INITIALISATION_SUCCESSFUL) or could not (INITIALISATION_FAILURE). Returning true removes the
 * listener.
 */
public interface OriginInitialisationListener extends OriginNotificationListener {
    boolean originInitialisationSuccessful();

    /**
     * A false return keeps the listener registered for later reports.
     */
    boolean originInitialisationFailure();
}
