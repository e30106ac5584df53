/*
 * Defines the contract for a pack handler together with shared checks on a mini-game directory. A
 * handler's supports method tests a path, and create returns a new handler bound to that path.
 * That handler then runs init, builds the upload archive with createUploadZip, and unpacks the
 * downloaded result with generateFinalDirectory. The default methods only read the directory: they
 * look for unityweb data files under data-package, check those names against game.js, locate the
 * wasm code file and detect the wasmcode1 split layout.
 */
package com.zallabex;

import cn.hutool.core.io.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface U3dPackInterface {
    boolean supports(String filePath);

    U3dPackInterface create(String filePath);

    boolean init();

    boolean createUploadZip(String zipPath);

    boolean generateFinalDirectory(String downloadedPath, String outputPath);

    /**
     * Returns true at the first name under minigame/data-package that contains the unityweb bin
     * marker. A missing data-package folder gives false before any listing is done.
     */
    default boolean hasUnityWeb(String minigame){
        String data_dir = minigame + File.separator + "data-package";
        if (!FileUtil.exist(data_dir)){
            return false;
        }
        List<String> files = FileUtil.listFileNames(data_dir);
        for(String file : files){
            if (file.contains(".webgl.data.unityweb.bin.")){
                return true;
            }
        }
        return false;
    }

    /**
     * Reads game.js from the mini-game root as UTF-8 and hands its text to verifyUnityWeb. Without
     * game.js the answer is false, whatever unityWebPath holds.
     */
    default boolean verifyUnityWebInDirectory(String minigamePath,String unityWebPath){
        String gameJSPath = minigamePath + File.separator + "game.js";
        if(FileUtil.exist(gameJSPath)){
            String gameJS = FileUtil.readUtf8String(gameJSPath);
            return verifyUnityWeb(gameJS,unityWebPath);
        }else {
            return false;
        }
    }

    default boolean verifyUnityWeb(String gameJS,String unityWebPath){
        String unityWebName = FileUtil.getName(unityWebPath);
        // Takes the file name's text before its first dot and checks that game.js contains it. For
        // abc123.webgl.data.unityweb.bin.x the prefix is abc123; a name with no dot, or with a
        // leading dot, gives false.
        int pos = unityWebName.indexOf('.');
        if(pos > 0){
            String md5 = unityWebName.substring(0,pos);
            return gameJS.contains(md5);
        }
        return false;
    }

    /**
     * Uses the same marker as hasUnityWeb but collects every match as dir plus separator plus
     * name, so an empty list means no match.
     */
    default List<String> searchUnityWebPathInDir(String dir){
        List<String> files = FileUtil.listFileNames(dir);
        List<String> listUnityWeb = new ArrayList<String>();
        for(String file : files){
            if (file.contains(".webgl.data.unityweb.bin.")){
                listUnityWeb.add(dir + File.separator + file);
            }
        }
        return listUnityWeb;
    }

    /**
     * Returns the first name, in listing order, that carries the wasm code marker; returns null
     * when none does.
     */
    default String searchWasmcodePathInDir(String dir){
        List<String> files = FileUtil.listFileNames(dir);
        for(String file : files){
            if (file.contains(".webgl.wasm.code.unityweb.wasm")){
                return dir + File.separator + file;
            }
        }
        return null;
    }

    //判断分包的依据是是否有wasmcode1文件夹
    default boolean isSplitPackage(String miniGameDir){
        // FileUtil.exist is also true for a plain file named wasmcode1, not only for a folder.
        String wasm1 = miniGameDir + File.separator + "wasmcode1";
        if (FileUtil.exist(wasm1)){
            return true;
        }
        return false;
    }
}
