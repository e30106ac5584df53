/*
 * Unchecked exception for service network failures that logs its message on construction and,
 * outside test mode, carries no stack trace.
 */
package com.zallabex.exception;

import cn.hutool.log.Log;

import com.zallabex.Constants;

public class ServiceNetException extends RuntimeException{
    static final Log log = Log.get();
    public ServiceNetException(String message) {
        super(message);
        log.error(message);
    }

    /**
     * With Constants.isTest false no frames are recorded, so printing this exception shows only
     * its message.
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
