/*
 * The single callback that both Facebook.login and sendAppRequest use to report their result.
 */
package com.ea.nimble;

/**
 * The outcome of a Facebook call: success, or an exception, or neither when the user cancelled.
 */
public interface FacebookCallback
{
    void callback(Facebook facebook, boolean success, Exception exception);
}
