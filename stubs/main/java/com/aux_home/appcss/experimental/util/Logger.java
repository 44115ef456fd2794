/*
 * Stand-in for the logging library com.aux_home.appcss.experimental.util, which no registry serves.
 * A logger that writes "[owner] tag: message" to android.util.Log.
 */
package com.aux_home.appcss.experimental.util;

import android.util.Log;

public class Logger {
    private final String owner;

    Logger(String owner) {
        this.owner = owner;
    }

    public void info(String tag, String msg) {
        Log.i(owner, tag + ": " + msg);
    }

    public void error(String tag, String msg) {
        Log.e(owner, tag + ": " + msg);
    }
}
