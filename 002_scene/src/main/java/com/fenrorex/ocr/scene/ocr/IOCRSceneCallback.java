/*
 * Receives a scene's outcome: parsed words on success, or the request's session and a message on
 * failure.
 */
package com.fenrorex.ocr.scene.ocr;

import androidx.annotation.Nullable;

import com.fenrorex.ocr.scene.entity.OCRAnalysisResult;

public interface IOCRSceneCallback {
    void onResult(@Nullable OCRAnalysisResult result);
    void onError(int session,String msg);
}
