/*
 * Handles a Unity WebGL build directory. supports recognises the layout, create binds a new
 * instance to that path, createUploadZip zips the directory, and generateFinalDirectory unzips the
 * downloaded result into the output path. The no-argument constructor leaves inputPath null, so
 * such an instance serves only for supports and create; createUploadZip on it returns false. init
 * only logs the path and always succeeds.
 */
package com.zallabex.pack;

import cn.hutool.core.compress.ZipWriter;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.log.Log;

import com.zallabex.U3dPackInterface;
import com.zallabex.annotation.U3dPackComponent;
import com.zallabex.util.Util;

import java.io.File;
import java.util.Arrays;

/**
 * web u3d加固
 */
@U3dPackComponent(order = 40)
public class WebU3dPack implements U3dPackInterface {
    static final Log log = Log.get();

    private final String inputPath;

    public WebU3dPack() {this(null);}

    public WebU3dPack(String inputPath){
        this.inputPath = inputPath;
    }

    /**
     * 判断包是不是一个U3D web 类型游戏
     */
    private static boolean isU3DWebGameDir(String path){
        // Requires index.html plus a Build folder whose regular files cover loader.js,
        // framework.js, wasm and data names once one compression suffix is cut. Each missing piece
        // logs its own error before returning false.
        if (path == null || path.trim().isEmpty()) {
            return false;
        }

        File base = new File(path);
        if (!base.isDirectory()) {
            return false;
        }

        File indexHtmlFile = new File(base, "index.html");
        if (!indexHtmlFile.isFile()) {
            log.error("The entry file index.html was not found.");
            return false;
        }

        File buildDir = new File(base, "Build");
        if (!buildDir.isDirectory()) {
            log.error("The Build folder was not found.");
            return false;
        }

        File[] buildFiles = buildDir.listFiles();
        if (buildFiles == null) {
            log.error("The Build folder could not be read.");
            return false;
        }

        boolean hasLoader = false;
        boolean hasFramework = false;
        boolean hasWasm = false;
        boolean hasData = false;
        for (File file : buildFiles) {
            if (!file.isFile()) {
                continue;
            }
            String name = file.getName();
            // Only the first matching suffix is removed. game.wasm.br becomes game.wasm and counts
            // as wasm, and game.data.unityweb becomes game.data.
            String[] suffixes = new String[]{".gz", ".br", ".unityweb"};
            for (String suffix : suffixes) {
                if (name.endsWith(suffix)) {
                    name = name.substring(0, name.length() - suffix.length());
                    break;
                }
            }
            // The flags are OR-ed across all files, so the four parts may come from different
            // files in any order, and extra files do no harm.
            hasLoader |= name.endsWith(".loader.js");
            hasFramework |= name.endsWith(".framework.js");
            hasWasm |= name.endsWith(".wasm");
            hasData |= name.endsWith(".data");
        }

        if (hasLoader && hasFramework && hasWasm && hasData) {
            return true;
        }

        log.error("The Build folder must contain Unity loader, framework, wasm and data files.");
        return false;
    }

    @Override
    public boolean supports(String filePath) {
        return isU3DWebGameDir(filePath);
    }

    @Override
    public U3dPackInterface create(String filePath) {
        return new WebU3dPack(filePath);
    }

    @Override
    public boolean init() {
        log.info("The input path is {}.", inputPath);
        return true;
    }

    @Override
    public boolean createUploadZip(String zipPath) {
        if (inputPath == null || inputPath.trim().isEmpty()) {
            return false;
        }

        File srcFile = FileUtil.file(inputPath);
        File zipFile = FileUtil.file(zipPath);
        try (ZipWriter writer = ZipWriter.of(zipFile, CharsetUtil.defaultCharset())) {
            // withSrcDir false puts the directory's contents at the archive root rather than under
            // the folder's own name.
            writer.add(false, null, srcFile);
        } catch (Exception e){
            log.error("Failed to create zip archive, {}.", e.getMessage());
            return false;
        }
        // Success is judged only by the archive file existing afterwards, not by its contents.
        return FileUtil.exist(zipPath);
    }

    @Override
    public boolean generateFinalDirectory(String downloadedPath, String outputPath) {
        // Any extraction exception is logged with its stack frames and turned into false, so
        // callers see only the boolean.
        try{
            log.info("Extract files to {}. ", outputPath);
            Util.unzipFileToDir(downloadedPath, outputPath);
            return true;
        }catch (Exception e){
            log.error("Failed to extract the file, {}.", Arrays.toString(e.getStackTrace()));
        }
        return false;
    }
}
