/*
 * Sends one image to a Microsoft tagging endpoint in the request's language and converts the
 * returned tags into OCRWord lists for an IOCRSceneCallback. The constructor loads the base
 * endpoint and one key header from a properties asset. analysisImage checks the path and language
 * and runs the HTTP call on an RxJava io thread. The URL comes from getApi, and the JSON is parsed
 * on the main thread through jsonToResult. mDisposable holds the single pending request, so a new
 * request or cancel drops the previous one.
 */
package com.fenrorex.ocr.scene.ocr;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.fenrorex.logger.Logger;
import com.fenrorex.ocr.scene.entity.MSResult;
import com.fenrorex.ocr.scene.entity.MSTag;
import com.fenrorex.ocr.scene.entity.OCRAnalysisResult;
import com.fenrorex.ocr.scene.entity.OCRBody;
import com.fenrorex.ocr.scene.entity.OCRWord;
import com.fenrorex.ocr.scene.http.MicrosoftRequest;
import com.fenrorex.ocr.scene.http.OCRServiceException;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class MicrosoftOCRScene implements IOCRScene {
    private Disposable mDisposable;
    private IOCRSceneCallback mOCRCallback;
    private String microsoftApi;
    /**
     * Filled by the constructor with one key header that is sent with every request; it stays
     * empty if the asset cannot be read.
     */
    private Map<String, String> headers = new HashMap<>();


    /**
     * Reads microsoftKeyName, microsoftKeyValue and microsoftApi from ocr_scene_config.properties;
     * on an IOException the stack trace is printed, no header is added and microsoftApi stays
     * null.
     */
    public MicrosoftOCRScene(Context context) {
        Properties properties = new Properties();
        try {
            InputStream inputStream = context.getAssets().open("ocr_scene_config.properties");
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        headers.put(
                properties.getProperty("microsoftKeyName"),
                properties.getProperty("microsoftKeyValue")
        );
        microsoftApi = properties.getProperty("microsoftApi");

    }

    @Override
    public void callback(@NotNull IOCRSceneCallback callback) {
        mOCRCallback = callback;
    }

    @Override
    public void analysisImage(OCRBody request) {
        // A request still pending is disposed first, so only the newest one reports.
        cancel(request.getSession());
        // Unlike the Alibaba scene, a null languageState is also rejected, because the language is
        // needed both for the query string and for every resulting word.
        if (TextUtils.isEmpty(request.getPath()) || request.getLanguageState()==null) {
            if (mOCRCallback != null) {
                mOCRCallback.onError(request.getSession(),"请求参数Path或language为空:" + request.toString());
            }
            return;
        }

        // Only the newest request's Disposable is kept.
        mDisposable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                String json = null;
                // The URL is built inside subscribe, so getApi runs on the io thread together with
                // the request.
                String api = getApi(request.getLanguageState().getLanguage());
                // An online picture goes as a url parameter with no file; a local picture goes as
                // a file path with no parameters.
                if (OCRUtil.isOnlinePic(request.getPath())) {
                    json = analysisNetImage(api, request.getPath());
                } else {
                    json = analysisLocalImage(api,request.getPath());
                }
                Logger.d("Microsoft result:" + json);
                // RxJava 2 rejects null items, so a missing response becomes an empty string,
                // which the consumer reports as an error.
                e.onNext(json == null ? "" : json);
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        if (mOCRCallback == null) return;
                        OCRAnalysisResult result = null;
                        if (!TextUtils.isEmpty(s)) {
                            result = jsonToResult(s,request.getLanguageState().getLanguage());
                        }
                        if (result != null) {
                            mOCRCallback.onResult(result);
                        } else {
                            mOCRCallback.onError(request.getSession(),"返回结果为空:"+s);
                        }
                    }
                }
                , new Consumer<Throwable>() {
                    // Exceptions from the request, including OCRServiceException, are logged and
                    // then forwarded with the request's session.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger.e(" Microsoft request throwable:" +throwable.toString());
                        if (mOCRCallback != null) {
                            mOCRCallback.onError(request.getSession(),throwable.toString());
                        }
                    }
                });
    }

    @Override
    public void cancel(int session) {
        // The session argument is ignored: any pending request is disposed so its consumers never
        // run, and the field is cleared.
        if (mDisposable != null) {
            if (!mDisposable.isDisposed()) {
                mDisposable.dispose();
            }
            mDisposable = null;
        }
    }

    private String analysisNetImage(String api,String filePath) throws OCRServiceException {
        Map<String, String> params = new HashMap<>();
        params.put("url", filePath);
        return MicrosoftRequest.request(api, headers, params, null);
    }

    private String analysisLocalImage(String api,String filePath) throws OCRServiceException {
        return MicrosoftRequest.request(api, headers, null, filePath);
    }

    /**
     * Appends the fixed query to the configured base as it stands, so ENGLISH yields base +
     * "?visualFeatures=Tags&language=en". The base therefore must not already hold a query string.
     */
    private String getApi(String language) {
        StringBuilder sb = new StringBuilder(microsoftApi);
        sb.append("?visualFeatures=Tags&language="+language);
        return sb.toString();
    }

    /**
     * Returns null when fastjson yields nothing or the tags are null or empty; unlike the Alibaba
     * parse, no error code is checked. The confidence goes to OCRWord without scaling, and each
     * word gets the fixed value 2 and the request's language code.
     */
    private OCRAnalysisResult jsonToResult(String s,String language) {
        MSResult msResult = JSON.parseObject(s, MSResult.class);
        if (msResult != null) {
            List<MSTag> resultTags = msResult.getTags();
            if (resultTags != null && !resultTags.isEmpty()) {
                OCRAnalysisResult result = new OCRAnalysisResult();
                List<OCRWord> words = new ArrayList<>();
                for (MSTag msTag : resultTags) {
                    words.add(new OCRWord(msTag.getName(), msTag.getConfidence(),2,language));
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
