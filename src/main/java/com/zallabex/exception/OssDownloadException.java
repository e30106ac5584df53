/*
 * Unchecked exception for download failures. Each construction logs the message and calls
 * ServiceNet.setH5ReinforceReturnInfo(false), so merely creating one has both effects.
 */
package com.zallabex.exception;

import cn.hutool.log.Log;

import com.zallabex.Constants;
import com.zallabex.network.ServiceNet;

public class OssDownloadException extends RuntimeException{
    static final Log log = Log.get();

    public OssDownloadException(String message) {
        super(message);
        log.error(message);
        ServiceNet.setH5ReinforceReturnInfo(false);
    }

    /**
     * When Constants.isTest is false no frames are captured, which makes getStackTrace return an
     * empty array.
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
