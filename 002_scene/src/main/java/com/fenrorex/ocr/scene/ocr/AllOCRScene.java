/*
 * Runs the Microsoft and Alibaba scenes on the same request and merges their words into one
 * callback. Each sub-scene reports to its own private callback, and both of those feed
 * analysisResult. analysisResult counts replies in resultSize and collects words in the shared
 * list. After the second reply, success or failure, it delivers the merged words, or an error if
 * none arrived.
 */
package com.fenrorex.ocr.scene.ocr;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.fenrorex.logger.Logger;
import com.fenrorex.ocr.scene.entity.OCRAnalysisResult;
import com.fenrorex.ocr.scene.entity.OCRBody;
import com.fenrorex.ocr.scene.entity.OCRWord;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AllOCRScene implements IOCRScene {
    private final AliOCRScene mAliOCRScene;
    private final MicrosoftOCRScene mMicrosoftOCRScene;
    private IOCRSceneCallback mOCRCallback;
    //Ali 和 Microsoft 请求的结果
    private List<OCRWord> words = new ArrayList<>();
    /**
     * Number of sub-scene replies received for the current request; the merged outcome is sent
     * once it exceeds 1.
     */
    private int resultSize;
    /**
     * Session of the latest request, used for the merged error because onResult carries no
     * session.
     */
    private int session;

    public AllOCRScene(Context context) {
        mAliOCRScene = new AliOCRScene(context);
        mAliOCRScene.callback(aliCallback);
        mMicrosoftOCRScene = new MicrosoftOCRScene(context);
        mMicrosoftOCRScene.callback(microsoftCallback);
    }

    @Override
    public void callback(@NotNull IOCRSceneCallback callback) {
        mOCRCallback = callback;
    }

    @Override
    public void analysisImage(OCRBody request) {
        if (TextUtils.isEmpty(request.getPath())) {
            if (mOCRCallback != null) {
                mOCRCallback.onError(request.getSession(),"图片路径为空");
            }
            return;
        }
        // Count and words are reset before dispatch. Each sub-scene also disposes its own earlier
        // pending request, so replies of a superseded request are not mixed into this one.
        session = request.getSession();
        resultSize = 0;
        words.clear();
        if (mMicrosoftOCRScene != null) {
            // Microsoft can fail synchronously here when the language is missing, which already
            // counts as one reply before Alibaba starts.
            mMicrosoftOCRScene.analysisImage(request);
        }
        if (mAliOCRScene != null) {
            mAliOCRScene.analysisImage(request);
        }
    }

    private IOCRSceneCallback aliCallback = new IOCRSceneCallback() {
        @Override
        public void onResult(@Nullable OCRAnalysisResult result) {
            analysisResult(result);
        }

        @Override
        public void onError(int session,String msg) {
            Logger.e("aliCallback onError:" + msg);
            analysisResult(null);
        }
    };

    private IOCRSceneCallback microsoftCallback = new IOCRSceneCallback() {
        @Override
        public void onResult(@Nullable OCRAnalysisResult result) {
            analysisResult(result);
        }

        @Override
        public void onError(int session,String msg) {
            Logger.e("microsoftCallback onError:" + msg);
            analysisResult(null);
        }
    };


    private void analysisResult(OCRAnalysisResult result) {
        resultSize++;
        if (result != null && result.getWords() != null && !result.getWords().isEmpty()) {
            words.addAll(result.getWords());
        }
        // Example: Microsoft returns three words and Alibaba errors; the second call sees
        // resultSize 2, resets it to 0 and delivers the three words.
        if (resultSize > 1) {
            resultSize = 0;
            if (mOCRCallback == null) return;
            if (words.isEmpty()) {
                Logger.d("AllOCRScene analysisResult: 识别结果为空");
                mOCRCallback.onError(session,"识别结果为空");
            } else {
                OCRAnalysisResult ocrAnalysisResult = new OCRAnalysisResult();
                // The caller receives a copy, so the next analysisImage does not clear its words.
                ocrAnalysisResult.setWords(new ArrayList<>(words));
                Logger.d("AllOCRScene analysisResult:"+ocrAnalysisResult.toString());
                mOCRCallback.onResult(ocrAnalysisResult);
            }
        }
    }

    @Override
    public void cancel(int session) {
        if (mAliOCRScene != null) {
            mAliOCRScene.cancel(session);
        }
        if (mMicrosoftOCRScene != null) {
            mMicrosoftOCRScene.cancel(session);
        }
    }


}
