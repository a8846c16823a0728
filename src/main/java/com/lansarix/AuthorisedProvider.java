package com.lansarix;

/**
 * An authentication type the page may use.
 */
public interface AuthorisedProvider {
}
