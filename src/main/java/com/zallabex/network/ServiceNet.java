/*
 * Talks to the protection service named by the settings file. upload sends the zip that a pack
 * handler made, with the command-line options as query parameters, and returns the address of the
 * processed zip from the service's JSON answer ({"code":0,"url":...}); download saves that zip to a
 * local file. The static result flag starts true and is cleared by a failed download.
 */
package com.zallabex.network;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IORuntimeException;
import cn.hutool.core.io.resource.FileResource;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpException;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONException;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.setting.Setting;

import com.zallabex.exception.ConfigCheckException;
import com.zallabex.exception.OssDownloadException;
import com.zallabex.exception.ServiceNetException;
import com.zallabex.swputil.SWPCmdLineParser;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServiceNet {
    static final Log log = Log.get();

    private static boolean h5ReinforceReturnInfo = true;

    private final String serviceUrl;

    /**
     * Reads the service address, key url in group [service], from the settings file.
     */
    public ServiceNet(String configIniPath) {
        if (!FileUtil.isFile(configIniPath)) {
            throw new ConfigCheckException("The settings file " + configIniPath + " was not found.");
        }
        Setting setting = new Setting(FileUtil.file(configIniPath), CharsetUtil.CHARSET_UTF_8, false);
        serviceUrl = StrUtil.removeSuffix(setting.getStr("url", "service", ""), "/");
        if (serviceUrl.isEmpty()) {
            throw new ConfigCheckException("The settings file " + configIniPath + " holds no url in [service].");
        }
    }

    public static void setH5ReinforceReturnInfo(boolean success) {
        h5ReinforceReturnInfo = success;
    }

    public static boolean isH5ReinforceReturnInfo() {
        return h5ReinforceReturnInfo;
    }

    /**
     * Uploads the zip with the options and returns the address of the processed zip.
     */
    public String upload(String zipPath, SWPCmdLineParser parser) {
        Map<String, Object> options = new LinkedHashMap<>();
        options.put("appid", parser.getAppid());
        options.put("platform", StrUtil.nullToEmpty(parser.getPlatform()));
        options.put("signProtect", parser.isSignProtect());
        options.put("optype_cdn", parser.isOptype_cdn());
        options.put("resEncTypes", String.join("/", parser.getResEncTypes()));
        options.put("optype_assetbundle_enc_h5", parser.isOptype_encrypt_ab());
        String url = HttpUtil.urlWithForm(serviceUrl + "/upload", options, CharsetUtil.CHARSET_UTF_8, true);
        log.info("Upload {} to {}.", zipPath, serviceUrl);
        JSONObject answer;
        try (HttpResponse response = HttpRequest.post(url).contentType("application/zip")
                .body(new FileResource(zipPath)).execute()) {
            if (!response.isOk()) {
                throw new ServiceNetException("The protection service answered " + response.getStatus()
                        + ": " + response.body());
            }
            answer = JSONUtil.parseObj(response.body());
        } catch (HttpException | IORuntimeException | JSONException e) {
            throw new ServiceNetException("The protection service at " + serviceUrl + " failed: " + e.getMessage());
        }
        if (answer.getInt("code", -1) != 0 || StrUtil.isEmpty(answer.getStr("url"))) {
            throw new ServiceNetException("The protection service refused the upload: " + answer.getStr("msg"));
        }
        return answer.getStr("url");
    }

    /**
     * Saves the processed zip at url to zipPath.
     */
    public void download(String url, String zipPath) {
        log.info("Download {} to {}.", url, zipPath);
        try {
            HttpUtil.downloadFile(url, FileUtil.file(zipPath));
        } catch (HttpException | IORuntimeException e) {
            throw new OssDownloadException("Failed to download " + url + ": " + e.getMessage());
        }
    }
}
