/*
 * Unchecked exception for configuration check failures that writes its message to the error log as
 * soon as it is constructed, even if it is never thrown.
 */
package com.zallabex.exception;

import cn.hutool.log.Log;

import com.zallabex.Constants;

public class ConfigCheckException extends RuntimeException{
    static final Log log = Log.get();

    public ConfigCheckException(String message) {
        super(message);
        log.error(message);
    }

    /**
     * Returning this unchanged leaves getStackTrace empty, so outside test mode only the logged
     * message identifies where the failure came from.
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        //只有测试模式下才记录堆栈信息
        if (Constants.isTest) {
            return super.fillInStackTrace();
        }
        return this;
    }
}
