/*
 * Routes all Nimble logging through one tag, with one method per android.util.Log priority and
 * LOGF mapped to ASSERT.
 */
package com.ea.nimble;

/**
 * Nimble's log. A message with arguments is a String.format pattern.
 */
public class Log
{
    private static final String TAG = "Nimble";

    public static class Helper
    {
        public static void LOGV(String format, Object... args)
        {
            log(android.util.Log.VERBOSE, format, args);
        }

        public static void LOGD(String format, Object... args)
        {
            log(android.util.Log.DEBUG, format, args);
        }

        public static void LOGI(String format, Object... args)
        {
            log(android.util.Log.INFO, format, args);
        }

        public static void LOGW(String format, Object... args)
        {
            log(android.util.Log.WARN, format, args);
        }

        public static void LOGE(String format, Object... args)
        {
            log(android.util.Log.ERROR, format, args);
        }

        public static void LOGF(String format, Object... args)
        {
            log(android.util.Log.ASSERT, format, args);
        }

        private static void log(int priority, String format, Object... args)
        {
            // Without arguments the text is printed verbatim, so LOGD("100%") prints as written.
            // With arguments a literal percent must be written as %%, and a bad pattern makes
            // String.format throw to the caller.
            String message = (args == null || args.length == 0) ? format : String.format(format, args);
            android.util.Log.println(priority, TAG, message);
        }
    }
}
