/*
 * Contract shared by the Alibaba, Microsoft and combined scenes: register a callback, then start
 * analysisImage or drop it with cancel.
 */
package com.fenrorex.ocr.scene.ocr;

import com.fenrorex.ocr.scene.entity.OCRBody;

import org.jetbrains.annotations.NotNull;

public interface IOCRScene {
    void callback(@NotNull IOCRSceneCallback callback);

    void analysisImage(OCRBody ocrRequest);

    void cancel(int session);
}
