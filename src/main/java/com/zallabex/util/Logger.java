/*
 * Static logging entry points for classes that log through plain calls, written through hutool's Log
 * like the rest of the project.
 */
package com.zallabex.util;

import cn.hutool.log.Log;

public class Logger {
    static final Log log = Log.get();

    public static void LogInfo(String message) {
        log.info("{}", message);
    }

    public static void LogError(String message) {
        log.error("{}", message);
    }

    public static void LogDebug(String message) {
        log.debug("{}", message);
    }
}
