/*
 * General helpers for the pack handlers.
 */
package com.zallabex.util;

import cn.hutool.core.util.ZipUtil;

public class Util {
    /**
     * Extracts every entry of the zip into dirPath, creating it when missing. A missing or broken
     * zip throws, so callers can catch the failure.
     */
    public static void unzipFileToDir(String zipPath, String dirPath) {
        ZipUtil.unzip(zipPath, dirPath);
    }
}
