/*
 * The start: parses the command line, reads the service address, finds the pack handler for the
 * input, sends its upload zip through the protection service and writes the output directory, by
 * unzipping the processed zip or, with -optype_assetbundle_enc_h5, by merging it into a copy of the
 * input with WinMerge. The exit status is 0 on success and 1 on any failure.
 */
package com.zallabex;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.log.Log;

import com.zallabex.annotation.U3dPackComponent;
import com.zallabex.exception.ConfigCheckException;
import com.zallabex.exception.OssDownloadException;
import com.zallabex.exception.ProcetionException;
import com.zallabex.exception.ServiceNetException;
import com.zallabex.network.ServiceNet;
import com.zallabex.swputil.SWPCmdLineParser;
import com.zallabex.swputil.WinMerge;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Main {
    static final Log log = Log.get();

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Runs the packer once and returns its exit status instead of exiting.
     */
    static int run(String[] args) {
        SWPCmdLineParser parser = new SWPCmdLineParser(args);
        if (parser.isParseFailed()) {
            return 1;
        }
        if (parser.getTest() != null) {
            Constants.isTest = true;
        }
        ServiceNet.setH5ReinforceReturnInfo(true);
        String input = parser.getInputFilePath();
        String output = parser.getOutputFilePath();
        File uploadZip = FileUtil.createTempFile("u3dpack-upload", ".zip", null, true);
        File downloadedZip = FileUtil.createTempFile("u3dpack-protected", ".zip", null, true);
        try {
            ServiceNet serviceNet = new ServiceNet(parser.getConfigIniFilePath());
            U3dPackInterface handler = findHandler(input).create(input);
            if (!handler.init() || !handler.createUploadZip(uploadZip.getPath())) {
                throw new ProcetionException("Failed to pack " + input + " for upload.");
            }
            serviceNet.download(serviceNet.upload(uploadZip.getPath(), parser), downloadedZip.getPath());
            boolean done;
            if (parser.isOptype_encrypt_ab()) {
                WinMerge merge = new WinMerge(input, output);
                done = merge.init() && merge.mergeWithAssetbundle(uploadZip.getPath(), downloadedZip.getPath());
            } else {
                done = handler.generateFinalDirectory(downloadedZip.getPath(), output);
            }
            if (done && ServiceNet.isH5ReinforceReturnInfo()) {
                System.out.println("Protection succeeded, output: " + output);
                return 0;
            }
        } catch (ProcetionException | ConfigCheckException | ServiceNetException | OssDownloadException e) {
            // each of these logged its message when it was created
        } catch (IOException e) {
            log.error("The merge failed: {}", e.getMessage());
        } finally {
            FileUtil.del(uploadZip);
            FileUtil.del(downloadedZip);
        }
        System.err.println("Protection failed: " + input);
        return 1;
    }

    /**
     * Returns the first handler, lowest @U3dPackComponent order first, that supports the input.
     */
    private static U3dPackInterface findHandler(String input) {
        List<Class<?>> classes = new ArrayList<>(
                ClassUtil.scanPackageByAnnotation("com.zallabex", U3dPackComponent.class));
        classes.sort(Comparator.comparingInt(c -> c.getAnnotation(U3dPackComponent.class).order()));
        for (Class<?> handlerClass : classes) {
            U3dPackInterface handler = (U3dPackInterface) ReflectUtil.newInstance(handlerClass);
            if (handler.supports(input)) {
                return handler;
            }
        }
        throw new ProcetionException("No pack handler supports " + input + ".");
    }
}
