package com.fenrorex.ocr.scene.ocr

import android.content.Context
import android.util.SparseArray

import com.fenrorex.ocr.scene.entity.OCRAnalysisResult
import com.fenrorex.ocr.scene.entity.OCRBody
import com.fenrorex.ocr.scene.entity.OCRWord

/**
 * The start for a host app: a manager with Microsoft registered as provider 2 and Ali as 10.
 */
fun createOCRSceneManager(context: Context): IOCRScene = OCRSceneManager().apply {
    register(2, MicrosoftOCRScene(context))
    register(10, AliOCRScene(context))
}

internal class OCRSceneManager : IOCRScene {

    private var sceneOCR = SparseArray<IOCRScene>()
    private var mProviderList = ArrayList<Int>()

    //OCR识别结果
    private var mOCRResult: MutableList<OCRWord> = mutableListOf()
    //回调
    private var mOCRSceneCallback: IOCRSceneCallback? = null

    private var session: Int = 0
    //收到结果个数
    private var resultSize: Int = 0

    fun register(provider: Int, scene: IOCRScene) {
        sceneOCR.put(provider, scene)
    }

    fun unregister(provider: Int) {
        sceneOCR.remove(provider)
    }

    override fun callback(callback: IOCRSceneCallback) {
        this.mOCRSceneCallback = callback
        // Only scenes registered before this call get the wrapping callback; scenes registered
        // later report nowhere.
        for (index in 0 until sceneOCR.size()) {
            val provider = sceneOCR.keyAt(index)
            val ocrScene = sceneOCR.get(provider)
            ocrScene?.callback(object : IOCRSceneCallback {
                override fun onResult(result: OCRAnalysisResult?) {
                    analysisResult(result)
                }
                override fun onError(session: Int, msg: String) {
                    analysisResult(null)
                }
            })
        }
    }

    /**
     * 收到结果分发给回调
     */
    private fun analysisResult(result: OCRAnalysisResult?) {
        //收到结果个数增加
        resultSize++
        if (result?.words != null && result.words.isNotEmpty()) {
            mOCRResult.addAll(result.words)
        }
        //如果结果个数大于指定的服务数量或者没有指定服务数量，则分发结果给回调
        if (resultSize >= mProviderList.size) {
            resultSize = 0
            if (mOCRSceneCallback == null) return
            if (mOCRResult.isEmpty()) {
                mOCRSceneCallback!!.onError(session, "识别结果为空")
            } else {
                //合并处理结果
                val analysisResult = OCRAnalysisResult().apply {
                    words = ArrayList(mOCRResult)
                }
                mOCRSceneCallback!!.onResult(analysisResult)
            }
        }
    }

    override fun analysisImage(body: OCRBody) {
        // The providers of a request still pending are cancelled, so their replies don't count here.
        cancel(session)
        this.session = body.session
        // State is reset before dispatch, so replies arriving during analysisImage are counted
        // correctly.
        this.mOCRResult.clear()
        this.resultSize = 0
        mProviderList.clear()
        if (body.configs != null && body.configs.isNotEmpty()) {
            val configs = body.configs
            // A provider named twice is asked once, as its new request would cancel the first.
            configs.forEach { config ->
                if (!mProviderList.contains(config.provider)) mProviderList.add(config.provider)
            }
        } else {
            //未指定服务时使用默认服务
            mProviderList.add(2)
        }
        // A provider with no registered scene counts as a reply with no words.
        mProviderList.forEach { provider ->
            sceneOCR.get(provider)?.analysisImage(body) ?: analysisResult(null)
        }
    }

    override fun cancel(session: Int) {
        // Reaches only the providers chosen by the last analysisImage.
        mProviderList.forEach { provider ->
            sceneOCR.get(provider)?.cancel(session)
        }
    }
}
