/*
 * Base-class hooks with empty defaults, so a component overrides only the lifecycle steps it
 * needs. Base calls setup on every component before restore on any, and cleanup on every component
 * before teardown on any.
 */
package com.ea.nimble;

/**
 * A Nimble component. Base starts every component listed in res/xml/components.xml: it calls the
 * class's private static initialize(), which registers an instance, then setup() and restore() on
 * each. The activity lifecycle later suspends, resumes, cleans up and tears down the components.
 */
public abstract class Component
{
    public void setup()
    {
    }

    public void restore()
    {
    }

    public void suspend()
    {
    }

    public void resume()
    {
    }

    public void cleanup()
    {
    }

    public void teardown()
    {
    }
}
