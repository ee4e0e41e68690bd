/*
 * Fixed timeout values: 8000 for connecting and 6000 for reading.
 */
package com.fenrorex.ocr.scene.config;

public class OCRConstant {

    public static final int CONNECT_TIME_OUT = 8000;
    public static final int READ_TIME_OUT = 6000;
}
