/*
 * Stand-in for the logging library com.aux_home.appcss.experimental.util, which no registry serves.
 * Only the members the app calls; loggers write to android.util.Log.
 */
package com.aux_home.appcss.experimental.util;

public final class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }
}
