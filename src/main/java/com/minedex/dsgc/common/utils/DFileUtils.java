package com.minedex.dsgc.common.utils;

import com.minedex.dsgc.common.cache.helper.FndPropertiesHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 文件工具类
 */
public class DFileUtils {

    /**
     * 以UTF-8写入文件，自动创建上级目录
     */
    public static void saveFile(String path, String text) throws Exception {
        FileUtils.writeStringToFile(new File(path), text, StandardCharsets.UTF_8);
    }

    /**
     * 报文文件存储的根目录（FND_PROPERTIES: LOG_PL_STORE_ROOT_DIR）
     */
    public static String getSaveFileBasicPath() {
        return FndPropertiesHelper.getPropertyValue("LOG_PL_STORE_ROOT_DIR");
    }

    /**
     * 将路径中的/和\替换为当前系统的文件分隔符
     */
    public static String replaceFileSeparator(String path) {
        if (path == null) {
            return null;
        }
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /**
     * 去掉路径中的“..”：a/b/../c变为a/c
     */
    public static String removeDDPathInFilePath(String path) {
        if (path == null) {
            return null;
        }
        String sep = path.contains("\\") && !path.contains("/") ? "\\" : "/";
        List<String> parts = new ArrayList<String>();
        for (String part : path.split(sep.equals("/") ? "/" : "\\\\", -1)) {
            if ("..".equals(part) && !parts.isEmpty() && !"..".equals(parts.get(parts.size() - 1))) {
                parts.remove(parts.size() - 1);
            } else {
                parts.add(part);
            }
        }
        return String.join(sep, parts);
    }

    /**
     * 文件名的后缀（含“.”），无后缀时返回空串
     */
    public static String getFileSuffixInFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int idx = fileName.lastIndexOf('.');
        return idx < 0 ? "" : fileName.substring(idx);
    }
}
