/*
 * Checked exception carrying only a message, declared by the Microsoft request helpers.
 */
package com.fenrorex.ocr.scene.http;

public class OCRServiceException extends Exception {

    public OCRServiceException(String msg) {
        super(msg);
    }

}
