/*
 * Loads the whole file into memory before encoding; a missing or unreadable path ends in
 * IOException for the caller.
 */
package com.fenrorex.ocr.scene.utils;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class BitmapUtil {

    /**
     * The picture file as Base64 with no line breaks.
     */
    public static String bitmap2Base64(String path) throws IOException {
        return Base64.encodeToString(Files.readAllBytes(new File(path).toPath()), Base64.NO_WRAP);
    }
}
