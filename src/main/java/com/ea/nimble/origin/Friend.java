package com.ea.nimble.origin;

/**
 * A friend of the player on a networked service.
 */
public interface Friend extends NetworkIdentity
{
}
