/*
 * Returns a new Logger for every tag asked for, with no caching.
 */
package com.lansarix.factory;

import com.lansarix.Logger;

/**
 * Creates the library's loggers.
 */
public class LoggerFactory {
    public Logger createLogger(String tag) {
        return new Logger(tag);
    }
}
