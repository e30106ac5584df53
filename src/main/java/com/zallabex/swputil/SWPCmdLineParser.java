/*
 * Holds the command-line settings. args4j fills the annotated fields when the constructor parses
 * the arguments, and the getters then supply paths and flags with defaults applied. A -h request
 * prints a fixed string and the usage, then exits with status 0. A parse error is logged and the
 * usage goes to standard error, but construction still completes with whatever fields were set, so
 * the getters may see their defaults.
 */
package com.zallabex.swputil;

import cn.hutool.core.io.FileUtil;
import cn.hutool.log.Log;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class SWPCmdLineParser {
    static final Log log = Log.get();

    // 输入信息
    @Option(name = "-inputfile", usage = "input Zip File path Or Project Dir ", required = true, metaVar = "PATH")
    private String strInputfile = null;

    /**
     * 获取输出文件路径
     * @return
     *  当输出路径为空，则在输入路径后加上_fairguard_protected
     */
    public String getOutputFilePath() {
        // An explicit -outputfile wins. Otherwise a fixed marker goes before the input file's
        // extension: /a/game.zip loses its last 4 characters and becomes /a/game plus the marker
        // plus .zip. A directory input, or a file name with no extension, simply has the marker
        // appended.
        if (strOutputfile != null) {
            return strOutputfile;
        }
        String input = getInputFilePath();
        if (FileUtil.isFile(input)) {
            String name = FileUtil.getName(input);
            String suffix = FileUtil.getSuffix(name);
            if (suffix.isEmpty()) {
                return input + "_fairguard_protected";
            }
            int len = suffix.length();
            String prefix = input.substring(0, input.length() - len - 1);
            return prefix + "_fairguard_protected." + suffix;
        } else {
            return input + "_fairguard_protected";
        }
    }

    /**
     * 获取处理的文件路径
     *
     * @return 不以'/'或'\'结尾
     */
    public String getInputFilePath() {
        // Strips every trailing slash or backslash and stores the result back in the field, so
        // dir// becomes dir and later calls see the trimmed value.
        while (strInputfile.endsWith("/") || strInputfile.endsWith("\\")) {
            strInputfile = strInputfile.substring(0, strInputfile.length() - 1);
        }
        return strInputfile;
    }

    // 输出信息
    @Option(name = "-outputfile", usage = "output File path (default: ./_fairguard_protected.zip)", metaVar = "PATH")
    private String strOutputfile = null;

    // 配置文件
    @Option(name = "-config", usage = "config.ini path (default: ./config.ini)", metaVar = "FILE")
    private String configIniFile = null;

    // 输出帮助文档信息
    @Option(name = "-h", usage = "print help information", help = true)
    private boolean needHelp;

    /**
     * 获取配置文件路径，默认是当前目录的config.ini
     */
    public String getConfigIniFilePath() {
        return null == this.configIniFile ? "./config.ini" : this.configIniFile;
    }

    // 签名校验
    @Option(name = "-signProtect", usage = "whether use Sign Protect SDK")
    private boolean signProtect;

    // 资源加密模式
    @Option(name = "-optype_cdn", usage = "whether CDN resource encrypt mode")
    private boolean optype_cdn;

    // 重写加密文件类型
    @Option(name = "-resEncTypes", usage = "Specify file types (default: .jpg/.png)")
    private String resEncTypes;

    // 小游戏平台的appid
    @Option(name = "-appid", usage = "wx/dy/... appid")
    private String appid = "";

    /**
     * 获取自定义的文件类型
     */
    public String[] getResEncTypes() {
        // The built-in types always come first. With -resEncTypes .mp3/.ogg the string becomes
        // .jpg/.png/.mp3/.ogg and splits into four entries. With no value, the trailing slash adds
        // no empty entry, because split drops trailing empty strings.
        String strSysResEncString = ".jpg/.png/";
        if (resEncTypes != null && !resEncTypes.isEmpty()) {
            strSysResEncString += resEncTypes;
        }
        return strSysResEncString.split("/");
    }

    public boolean isSignProtect() {
        return signProtect;
    }

    public boolean isOptype_cdn() {
        return optype_cdn;
    }

    /**
     * Defaults to an empty string rather than null when -appid is absent.
     */
    public String getAppid() {
        return appid;
    }

    /**
     * 是否独立加密assetbundle
     **/
    @Option(name = "-optype_assetbundle_enc_h5", usage = "encrypt assetbundles independently")
    private boolean optype_encrypt_ab;

    /**
     * 是否加密assetbundle
     */
    public boolean isOptype_encrypt_ab() {
        return optype_encrypt_ab;
    }

    @Option(name = "-test", hidden = true)
    private String test;

    public String getTest() {
        return test;
    }

    @Option(name = "-platform", usage = "game platform: AUTO, WX, BYTEDANCE, HUAWEI, WEB(default: AUTO)")
    private String platform;

    /**
     * Null when -platform is not given; the AUTO default named in the usage text is not applied
     * here.
     */
    public String getPlatform() {
        return platform;
    }

    private boolean parseFailed;

    /**
     * True when the arguments could not be parsed, such as a missing -inputfile or an unknown
     * option.
     */
    public boolean isParseFailed() {
        return parseFailed;
    }


    /**
     * Parsing happens in the constructor, so every getter reflects these arguments once the object
     * exists.
     */
    public SWPCmdLineParser(String[] args) {
        CmdLineParser clp = new CmdLineParser(this);
        try {
            clp.parseArgument(args);
            if (needHelp) {
                System.out.println("3.4");
                clp.printUsage(System.out);
                System.err.println();
                System.exit(0);
            }
        } catch (CmdLineException e) {
            log.error(e.getMessage());
            parseFailed = true;
            System.err.println("3.4");
            clp.printUsage(System.err);
            System.err.println();
        }
    }


}
