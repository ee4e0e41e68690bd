/*
 * Decides whether an image path is a network address by its leading text.
 */
package com.fenrorex.ocr.scene.utils;

/**
 * 识别过程中的一些通用校验
 */
public class OCRUtil {

    /**
     * 是否为网络资源地址
     */
    public static boolean isOnlinePic(String filePath) {
        // Also matches https; the match is case-sensitive, and a null path throws
        // NullPointerException.
        if (filePath.startsWith("http")) {
            return true;
        } else {
            return false;
        }
    }

}
