/*
 * File and directory operations by path, handed on to hutool's FileUtil.
 */
package com.zallabex.util;

import cn.hutool.core.io.FileUtil;

import java.io.File;

public class FileOperateUtil {
    public static boolean isDirectory(String path) {
        return FileUtil.isDirectory(path);
    }

    /**
     * True when child is parent itself or lies under it, compared as absolute normalised paths.
     */
    public static boolean isSubdirectory(String parent, String child) {
        return FileUtil.isSub(new File(parent), new File(child));
    }

    public static boolean isFileExists(String path) {
        return FileUtil.exist(path);
    }

    /**
     * Deletes the directory with everything under it.
     */
    public static boolean deleteDir(File dir) {
        return FileUtil.del(dir);
    }

    /**
     * Creates the directory together with any missing parents.
     */
    public static void createDir(String path) {
        FileUtil.mkdir(path);
    }

    public static boolean deleteFile(String path) {
        return FileUtil.del(path);
    }
}
