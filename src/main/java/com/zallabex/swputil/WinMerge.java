/*
 * Builds a merged game directory by copying the source tree to the destination and then applying
 * the difference between an original zip and its processed counterpart. init must run first to
 * prepare that copy. mergeWithAssetbundle then collects added or changed names and deleted names
 * and loads the processed assetbundle bytes into mMapMiniEncedAB. It applies deletions, patches
 * assetbundles in place, overwrites the other changed files and finally deletes both zips. Every
 * target path passes isInsideDir, so entry names cannot write outside the destination.
 */
package com.zallabex.swputil;

import com.zallabex.util.FileOperateUtil;
import com.zallabex.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * 合并类(独立分离assetbundle模式)
 */
public class WinMerge {
    private static final int BUFFER = 8192;
    private static int EOF = -1;
    /**
     * Maps a zip entry name to the full bytes of a processed entry that starts with the
     * assetbundle header. getMiniPackedAssetbundleMap fills it and nothing clears it.
     * mergeApkWithAB reads it to patch files, and excludes the names it patched from plain
     * overwriting.
     */
    private Map<String, byte[]> mMapMiniEncedAB = new HashMap<String, byte[]>();
    private String mStrSourcePath = "";
    private String mStrDstPath = "";

    public WinMerge(String source, String dst) {
        mStrSourcePath = source;
        mStrDstPath = dst;
    }

    /**
     * Returns true without copying when the source is not a directory, or when it equals the
     * destination so the merge works in place. Refuses a destination that the subdirectory check
     * places under the source.
     */
    public boolean init() {
        if (!FileOperateUtil.isDirectory(mStrSourcePath)) {
            // 不是目录
            return true;
        } else if (mStrDstPath.equals(mStrSourcePath)) {
            // 两个目录相同， 直接原地输出
            return true;
        } else if (FileOperateUtil.isSubdirectory(mStrSourcePath, mStrDstPath)) {
            Logger.LogError(
                mStrDstPath + "can not be located in " + mStrSourcePath);
            return false;
        } else {
            // 输出目录, 已经存在， 直接删除
            if (FileOperateUtil.isFileExists(mStrDstPath)) {
                // The whole existing destination is removed first, so nothing from an earlier run
                // survives in it.
                Logger.LogInfo(mStrDstPath + " already exists, delete..");
                FileOperateUtil.deleteDir(new File(mStrDstPath));
            }
            Logger.LogInfo(
                "Copy game directory to " + mStrDstPath + ", Please wait..");
            FileOperateUtil.createDir(mStrDstPath);

            // 创建完输出目录
            if (!FileOperateUtil.isFileExists(mStrDstPath)) {
                Logger.LogInfo(mStrDstPath + " , Creation failed..");
                return false;
            } else {
                //拷贝游戏目录，使用commons-io的copyDirectory函数
                try {
                    // Copies the full source tree. An IOException prints its trace and returns
                    // false, which can leave a partly filled destination.
                    FileUtils.copyDirectory(new File(mStrSourcePath),
                        new File(mStrDstPath));
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                Logger.LogInfo("Copy the game directory is complete");
                return true;
            }
        }
    }

    /**
     * Lists packed-zip file names that are new, or whose CRC or size differs from the same name in
     * the original; identical entries and directory entries are left out. Example: original a.txt
     * (crc 1, size 10) against packed a.txt (crc 2, size 10) plus b.txt gives [a.txt, b.txt].
     */
    public static ArrayList<String> getAddModifyFileList(String strMiniApk,
        String strMiniPackedApk) throws IOException {
        ArrayList<String> addModifyFileList = new ArrayList<String>();

        ZipFile miniPackedZip = new ZipFile(strMiniPackedApk);
        ZipFile miniZip = new ZipFile(strMiniApk);

        // 把miniapk的文件全部放到hashmap中
        HashMap<String, ZipEntry> mapOrigin = new HashMap<>();
        Enumeration<? extends ZipEntry> miniZipEntries = miniZip.entries();
        while (miniZipEntries.hasMoreElements()) {
            ZipEntry it = miniZipEntries.nextElement();
            if (it.isDirectory()) {
                continue;
            }
            mapOrigin.put(it.getName(), it);
        }

        // 遍历packedapk每个文件，看能不能在mapOrigin中找到
        Enumeration<? extends ZipEntry> miniPackedZipEntries =
            miniPackedZip.entries();
        while (miniPackedZipEntries.hasMoreElements()) {
            ZipEntry it = miniPackedZipEntries.nextElement();
            if (it.isDirectory()) {
                continue;
            }
            ZipEntry originEntry = mapOrigin.get(it.getName());
            if (originEntry == null) {
                addModifyFileList.add(it.getName());
            } else if (it.getCrc() == originEntry.getCrc() &&
                it.getSize() == originEntry.getSize()) {
                // 跟原来一样的，不需要处理
            } else {
                addModifyFileList.add(it.getName());
            }
        }

        miniZip.close();
        miniPackedZip.close();

        return addModifyFileList;
    }

    /**
     * Returns the original file names absent from the packed zip. Original {a, b, c} against
     * packed {a, c, d} gives [b]. Together with getAddModifyFileList this makes up the full change
     * set.
     */
    public static ArrayList<String> getDelFileList(String strMiniApk,
        String strMiniPackedApk) throws IOException {
        ArrayList<String> delFileList = new ArrayList<String>();

        // 获取打包后新的apk文件列表
        Set<String> newFileNames = new HashSet<>();
        try (ZipFile packedZip = new ZipFile(strMiniPackedApk)) {
            Enumeration<? extends ZipEntry> entries = packedZip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) { // 只记录文件名
                    newFileNames.add(entry.getName());
                }
            }
        }

        // 逐一检查旧apk的每个文件是否需要被删除
        try (ZipFile original = new ZipFile(strMiniApk)) {
            Enumeration<? extends ZipEntry> entries = original.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    String name = entry.getName();
                    // 如果不在新apk的文件列表中，就要删掉它
                    if (!newFileNames.contains(name)) {
                        delFileList.add(name);
                    }
                }
            }
        }

        return delFileList;
    }

    // 取出所有加密的assetbundle数据
    public int getMiniPackedAssetbundleMap(String miniApkPath) {
        // Scans every entry of the given zip and keeps those over 256 bytes whose first seven
        // bytes match abMagicByte. It stores their full bytes in mMapMiniEncedAB and returns how
        // many it stored. If the zip cannot be opened, it logs and returns the count so far.
        Logger.LogInfo("getMiniPackedAssetbundleMap start......");
        int miniEncNum = 0;
        ZipFile minZip;
        try {
            minZip = new ZipFile(miniApkPath);
            byte[] abMagicByte =
                new byte[]{85, 110, 105, 116, 121, 70, 83};//unity assetbundle的文件头"UnityFS"
            Enumeration<? extends ZipEntry> entries = minZip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry it = entries.nextElement();
                String zipEntryPath = it.getName();
                long zipSize = it.getSize();
                if (zipSize <= 256) {
                    continue;
                }
                try (InputStream inputStream = minZip.getInputStream(it)) {
                    // 读取前7个字节标志位，匹配assetbundle文件标志位
                    byte[] readMagic = new byte[7];
                    // Entries yielding fewer than seven bytes on this read, or carrying a
                    // different header, are skipped and not treated as errors.
                    if (7 != inputStream.read(readMagic, 0, 7)) {
                        continue;
                    }

                    int i = 0;
                    for (; i < 7; i++) {
                        if (readMagic[i] != abMagicByte[i]) {
                            break;
                        }
                    }
                    if (i != 7) {
                        continue;
                    }

                    //读取assetbundle的byte数据
                    int uncompressedSize = (int) zipSize;
                    byte[] asBuf = new byte[uncompressedSize];
                    BufferedInputStream bis =
                        new BufferedInputStream(minZip.getInputStream(it));
                    int numRead = bis.read(asBuf);
                    bis.close();
                    if (numRead == uncompressedSize) {
                        mMapMiniEncedAB.put(zipEntryPath, asBuf);
                        miniEncNum++;
                        continue;
                    }
                    Logger.LogError("mini enced assetbundle read error!");
                } catch (IOException e) {
                    Logger.LogError("can not open zip entry");
                    // An entry that throws on opening is skipped and the scan continues, unlike an
                    // incomplete full read, which ends the scan at the break below.
                    continue;
                }
                // 读取失败时停止遍历
                break;
            }
            minZip.close();
        } catch (IOException e) {
            Logger.LogError("generate u3d mini package error!");
            e.printStackTrace();
        }
        return miniEncNum;
    }

    //合并某个assetbundle文件
    private boolean mergeMiniAssetBundle(String strAbFilePath,
        byte[] encedMiniAB) {
        // 判断资源文件是否存在
        if (!FileOperateUtil.isFileExists(strAbFilePath)) {
            Logger.LogError(strAbFilePath + " do not exsits...error");
            return false;
        } else {
            try (RandomAccessFile file = new RandomAccessFile(strAbFilePath, "rw")) {
                // Opens the existing file read-write and writes the packed bytes from offset 0, so
                // only its head is replaced. A 10000-byte file patched with 4096 bytes keeps its
                // last 5904 bytes unchanged.
                long size = file.length();
                // A file shorter than the packed bytes is refused rather than grown.
                if (size < encedMiniAB.length) {
                    Logger.LogError(
                        "assetbundle size error, ignore..." + strAbFilePath +
                            ", " + size + " < " + encedMiniAB.length);
                    return false;
                }
                file.write(encedMiniAB);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    /**
     * Applies the change set to strMergeOutDir in three steps: deletions, in-place assetbundle
     * patches, then overwriting of the other added or changed files from the packed zip.
     */
    private boolean mergeApkWithAB(String strMergeOutDir,
        String strSourceDir, String strMiniPackedApk,
        ArrayList<String> addModifyFileList, ArrayList<String> delFileList
    ) throws IOException {
        // 删除要删除的文件
        if (!delFileList.isEmpty()) {
            for (String strFile : delFileList) {
                String strFilePath = strMergeOutDir + File.separator + strFile;
                // Names come from zip entries, so each resolved path is checked to stay inside the
                // output directory before any deletion.
                if (!isInsideDir(strMergeOutDir, strFilePath)) {
                    Logger.LogError(strFilePath + " is outside " + strMergeOutDir + "..skip");
                    continue;
                }
                if (FileOperateUtil.isFileExists(strFilePath)) {
                    Logger.LogDebug("delete " + strFilePath);
                    FileOperateUtil.deleteFile(strFilePath);
                } else {
                    Logger.LogInfo(strFilePath + " not exists..skip");
                }
            }
        }

        //增量合并assetbundle
        String strAbFilePath;
        String strFilePath;
        if (mMapMiniEncedAB.size() > 0) {
            Logger.LogInfo("begin to merge assetbundle...");
        }
        // These in-place patches run before the overwrite loop below, which skips the patched names
        // so those files are not replaced wholesale. A bundle that could not be patched, such as a
        // new one, is written whole by that loop.
        Set<String> patchedABs = new HashSet<>();
        for (Map.Entry<String, byte[]> entry : mMapMiniEncedAB.entrySet()) {
            strFilePath = entry.getKey();
            byte[] minEncedAB = entry.getValue();
            strAbFilePath = strMergeOutDir + File.separator + strFilePath;
            if (!isInsideDir(strMergeOutDir, strAbFilePath)) {
                Logger.LogError(strAbFilePath + " is outside " + strMergeOutDir + "..skip");
                continue;
            }
            if (mergeMiniAssetBundle(strAbFilePath, minEncedAB)) {
                patchedABs.add(strFilePath);
            }
        }

        //合并insert小包文件
        Logger.LogInfo("begin to merge the other files...");
        ZipFile miniPackedApk = new ZipFile(strMiniPackedApk);
        Enumeration<? extends ZipEntry> entries = miniPackedApk.entries();
        while (entries.hasMoreElements()) {
            ZipEntry it = entries.nextElement();
            String zipEntryName = it.getName();
            String strFileName = zipEntryName;

            // An entry whose path contains the fixed DLL name after position 0, such as one under
            // Plugins/, is written at the root of the output directory instead of at its zip path.
            // An entry that starts with that name keeps its path.
            if (zipEntryName.indexOf("FairGuardProtect.dll") > 0) {
                strFileName = "FairGuardProtect.dll";
            }
            // 判断补丁包的文件是不是可以覆盖，有一些补丁包的文件不需要覆盖
            strFilePath = strMergeOutDir + File.separator + strFileName;
            if (!isInsideDir(strMergeOutDir, strFilePath)) {
                Logger.LogError(strFilePath + " is outside " + strMergeOutDir + "..skip");
                continue;
            }

            // 判断是否在新增或修改的文件中
            if (addModifyFileList.contains(zipEntryName)) {
                // 加密的assetbundle已经在上面合并过，只覆盖其他文件
                if (!patchedABs.contains(zipEntryName)) {
                    // Runs only for names in addModifyFileList that are not patched assetbundles,
                    // so unchanged files and directory entries, which that list never holds, stay
                    // as init copied them.
                    overwriteFile(strFilePath, it, miniPackedApk);
                }
            }
        }
        miniPackedApk.close();
        return true;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. The
     * separator added to the base keeps /out2/x from counting as inside /out. A path that cannot
     * be canonicalised counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String filePath) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes the old file, then streams the entry into a new file at the same path in 64 KiB
     * chunks, creating any missing parent directories first.
     */
    private boolean overwriteFile(String strFilePath, ZipEntry newFileEntry,
        ZipFile zipFile) throws IOException {
        // 重写文件之前先删除文件
        FileOperateUtil.deleteFile(strFilePath);
        FileOperateUtil.createDir(new File(strFilePath).getParent());

        try (FileOutputStream fileStream = new FileOutputStream(strFilePath);
             BufferedInputStream bis =
                 new BufferedInputStream(zipFile.getInputStream(newFileEntry))) {
            byte[] temp = new byte[65536];
            int size = -1;
            while ((size = bis.read(temp)) != EOF) {
                fileStream.write(temp, 0, size);
            }
        }
        return true;
    }


    /**
     * 合并源目录和包目录中的差异(带assetbundle独立加密流程)
     *
     * @param strMiniPackedZip 2个zip路径不能一致
     */
    public boolean mergeWithAssetbundle(String strMiniZip,
        String strMiniPackedZip) throws IOException {
        Logger.LogInfo("merge with assetbundle start.....");
        // The source directory and both zips must exist. If any is missing, the method logs and
        // returns false before anything is changed.
        if (!FileOperateUtil.isFileExists(mStrSourcePath)) {
            Logger.LogError(
                "directory not exist!path:" + mStrSourcePath);
            return false;
        } else if (!FileOperateUtil.isFileExists(strMiniZip)) {
            Logger.LogError(
                "mini zip not exist!path:" + strMiniZip);
            return false;
        } else if (!FileOperateUtil.isFileExists(strMiniPackedZip)) {
            Logger.LogError(
                "merge with assetbundle packed mini file not exist!path:"
                    + strMiniPackedZip);
            return false;
        }

        ArrayList<String> addModifyFileList =
            getAddModifyFileList(strMiniZip, strMiniPackedZip);
        ArrayList<String> delFileList =
            getDelFileList(strMiniZip, strMiniPackedZip);
        // The map must be filled before mergeApkWithAB runs, since it drives both the patching and
        // the exclusion from overwriting.
        getMiniPackedAssetbundleMap(strMiniPackedZip);//生成的最终miniapk的独立assetbundle加密map

        //merge apk with assetbundle
        boolean bMerged = mergeApkWithAB(mStrDstPath, mStrSourcePath,
            strMiniPackedZip, addModifyFileList, delFileList);

        // delete files
        FileOperateUtil.deleteFile(strMiniPackedZip);//删除加密过的miniapk包的zip
        FileOperateUtil.deleteFile(strMiniZip);//删除最原始的miniapk的包
        Logger.LogInfo(
            "delete file1:" + strMiniPackedZip);
        Logger.LogInfo("delete file2:" + strMiniZip);

        Logger.LogInfo(
            "merge with assetbundle end! merged directory:" + mStrDstPath);

        return bMerged;
    }
}
