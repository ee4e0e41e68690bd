/*
 * Sends one image to an Alibaba tagging endpoint and turns the returned tags into OCRWord lists
 * for an IOCRSceneCallback. The constructor loads the endpoint and key pair from a properties
 * asset, and callback must be set before analysisImage for anything to be delivered. analysisImage
 * runs the HTTP call on an RxJava io thread, sending either a URL or a base64 body depending on
 * the path. It then parses the JSON on the main thread through jsonToResult. Only one request is
 * tracked at a time, through mDisposable, which a new request or cancel disposes.
 */
package com.fenrorex.ocr.scene.ocr;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenrorex.logger.Logger;
import com.fenrorex.ocr.scene.config.LanguageState;
import com.fenrorex.ocr.scene.entity.AliResult;
import com.fenrorex.ocr.scene.entity.AliTag;
import com.fenrorex.ocr.scene.entity.OCRAnalysisResult;
import com.fenrorex.ocr.scene.entity.OCRBody;
import com.fenrorex.ocr.scene.entity.OCRWord;
import com.fenrorex.ocr.scene.http.AliRequest;
import com.fenrorex.ocr.scene.utils.BitmapUtil;
import com.fenrorex.ocr.scene.utils.OCRUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class AliOCRScene implements IOCRScene {
    /**
     * Subscription of the pending request; replaced by each analysisImage and cleared by cancel.
     */
    private Disposable mDisposable;
    private IOCRSceneCallback mOCRCallback;
    private String aliApi;
    private String aliAKId;
    private String aliAKSecret;

    /**
     * Reads aliTagApi, aliAKId and aliAKSecret from the ocr_scene_config.properties asset; if the
     * asset cannot be opened or read, the stack trace is printed and all three fields stay null.
     */
    public AliOCRScene(Context context) {
        Properties properties = new Properties();
        try {
            InputStream inputStream = context.getAssets().open("ocr_scene_config.properties");
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        aliApi = properties.getProperty("aliTagApi");
        aliAKId = properties.getProperty("aliAKId");
        aliAKSecret = properties.getProperty("aliAKSecret");
    }

    @Override
    public void callback(@NotNull IOCRSceneCallback callback) {
        mOCRCallback = callback;
    }

    @Override
    public void analysisImage(OCRBody request) {
        // A request still pending is disposed first, so only the newest one reports.
        cancel(request.getSession());
        // An empty or null path is reported at once with the request's session, without starting
        // any network work.
        if (TextUtils.isEmpty(request.getPath()) ) {
            if (mOCRCallback != null) {
                mOCRCallback.onError(request.getSession(),"图片路径为空");
            }
            return;
        }

        mDisposable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                String json;
                // The path decides the body: an online picture is sent by URL, a local one is read
                // and sent as a base64 string.
                if (OCRUtil.isOnlinePic(request.getPath())) {
                    json = analysisNetImage(request.getPath());
                } else {
                    json = analysisLocalImage(BitmapUtil.bitmap2Base64(request.getPath()));
                }

                Logger.d( "Ali result:" + json);
                // RxJava 2 does not accept null items, so a missing response is passed on as an
                // empty string, which the consumer then reports as an error.
                e.onNext(json==null?"":json);
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (mOCRCallback == null) return;
                        OCRAnalysisResult result = null;
                        // An empty response skips parsing and leaves result null, so the error
                        // branch below fires and includes the raw string.
                        if (!TextUtils.isEmpty(s)) {
                            result =  jsonToResult(s);
                        }

                        if (result != null) {
                            mOCRCallback.onResult(result);
                        } else {
                            mOCRCallback.onError(request.getSession(),"返回结果为空:"+s);
                        }
                    }
                }
                , new Consumer<Throwable>() {
                    // Any exception thrown while reading the file or sending the request arrives
                    // here on the main thread and is forwarded as its toString text.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (mOCRCallback != null) {
                            mOCRCallback.onError(request.getSession(),throwable.toString());
                        }
                    }
                });

    }

    @Override
    public void cancel(int session) {
        // The session argument is not consulted: whatever request is pending is disposed, which
        // stops its consumers from running, and the field is cleared so a second cancel does
        // nothing.
        if (mDisposable != null) {
            if (!mDisposable.isDisposed()) {
                mDisposable.dispose();
            }
            mDisposable = null;
        }
    }

    private String analysisNetImage(String filePath) throws Exception {
        JSONObject jsonObject = new JSONObject();
        // An online image is sent as type 0 with image_url, while analysisLocalImage sends type 1
        // with the base64 content; both go to the same endpoint with the same key pair.
        jsonObject.put("type", 0);
        jsonObject.put("image_url", filePath);
        String body = jsonObject.toString();
        return AliRequest.request(aliApi, body, aliAKId, aliAKSecret);
    }

    private String analysisLocalImage(String content) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", 1);
        jsonObject.put("content", content);
        String body = jsonObject.toString();
        return AliRequest.request(aliApi, body, aliAKId, aliAKSecret);
    }

    /**
     * Returns null when fastjson yields nothing, when errno is not 0, or when the tag list is null
     * or empty; otherwise each tag becomes one word. The confidence is divided by 100 and stored
     * as text, so 85 becomes "0.85". Every word gets the fixed value 10 and the CHINESE code,
     * whatever languageState the request carried.
     */
    private OCRAnalysisResult jsonToResult(String s) {
        AliResult aliResult = JSON.parseObject(s, AliResult.class);
        if (aliResult != null && aliResult.getErrno() == 0) {
            List<AliTag> resultTags = aliResult.getTags();
            if (resultTags != null && !resultTags.isEmpty()) {
                OCRAnalysisResult result = new OCRAnalysisResult();
                List<OCRWord> words = new ArrayList<>();
                for (AliTag aliTag : resultTags) {
                    words.add(new OCRWord(aliTag.getValue(), aliTag.getConfidence() / 100f + "",10, LanguageState.CHINESE.getLanguage()));
                }
                result.setWords(words);
                return result;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }


}
