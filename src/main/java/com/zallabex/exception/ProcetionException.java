/*
 * Unchecked exception that logs its message on construction and, outside test mode, carries no
 * stack trace.
 */
package com.zallabex.exception;

import cn.hutool.log.Log;

import com.zallabex.Constants;

public class ProcetionException extends RuntimeException{
    static final Log log = Log.get();
    public ProcetionException(String message) {
        super(message);
        log.error(message);
    }

    /**
     * Returning this unchanged leaves getStackTrace empty, so handlers and logs see only the
     * message.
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
