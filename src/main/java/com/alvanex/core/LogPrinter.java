/*
 * Shared logger that passes messages to android.util.Log only when printing is enabled and the
 * message priority is at least the configured level. Each method returns Log's result, or 0 when
 * the message is dropped. The fields are volatile so that a change made on one thread is seen by
 * logging calls on other threads.
 */
package com.alvanex.core;

import android.util.Log;

public class LogPrinter {

    /** The one and only instance of the class */
    protected static LogPrinter instance = new LogPrinter();
    public static LogPrinter getInstance() {
        return instance;
    }

    /**
     * When false, every method returns 0 without logging.
     */
    private volatile boolean enabled = true;
    // lowest android.util.Log priority that is printed
    private volatile int level = Log.INFO;

    private LogPrinter() {
    }

    /**
     * With the default INFO level this prints nothing, since the DEBUG priority is lower than
     * INFO.
     */
    int debug(String tag, String msg) {

        int result = 0;
        if(enabled){
            if(level <= Log.DEBUG){
                result = Log.d(tag, msg);
            }
        }
        return result;
    }

    int info(String tag, String msg) {

        int result = 0;
        if(enabled){
            if(level <= Log.INFO){
                result = Log.i(tag, msg);
            }
        }
        return result;
    }

    /**
     * ERROR is the highest priority used here, so this prints at any level up to ERROR.
     */
    int error(String tag, String msg) {

        int result = 0;
        if(enabled){
            if(level <= Log.ERROR){
                result = Log.e(tag, msg);
            }
        }
        return result;
    }

    int error(String tag, String msg, Throwable tr) {

        int result = 0;
        if(enabled){
            if(level <= Log.ERROR){
                result = Log.e(tag, msg, tr);
            }
        }
        return result;
    }

    int warn(String tag, String msg) {

        int result = 0;
        if(enabled){
            if(level <= Log.WARN){
                result = Log.w(tag, msg);
            }
        }
        return result;
    }

    int warn(String tag, Throwable tr) {

        int result = 0;
        if(enabled){
            if(level <= Log.WARN){
                result = Log.w(tag, tr);
            }
        }
        return result;
    }
}
