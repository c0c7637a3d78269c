/*
 * Prefixes each message with the caller's class name and logs it under one fixed tag through
 * LogIncoming.e.
 */
package com.sytatec.au.foundation.network;

import com.sytatec.au.foundation.tool.LogIncoming;

public class LogNetwork {
    private static final String TAG = "IncomingNetwork";
    public static void d(String className, String message) {
        LogIncoming.e(TAG, className + " - " + message);
    }
}
