/*
 * Implements IOCRRecognizer by sending an image to a remote OCR HTTP endpoint and turning the JSON
 * reply into OCRRespond objects. recognize(OCRRequest) does the work on an RxJava io thread.
 * There, image bytes from a file path or from the request are Base64-encoded. getPrintHeader signs
 * the request, post sends it as a form body, and parserResult maps blocks, lines and characters
 * into lines, words and one region. Results and error codes go to the callback set through
 * callback(). The tasks map holds each running subscription by session so cancle can dispose it.
 */
package com.fenrorex.ocr.iflytek

import android.content.Context
import android.os.SystemClock

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.fenrorex.hutool.core.codec.Base64
import com.fenrorex.hutool.crypto.digest.DigestUtil
import com.fenrorex.logger.Logger
import com.fenrorex.universal.entity.ocr.OCRItemRect
import com.fenrorex.universal.entity.ocr.OCRItemText
import com.fenrorex.universal.entity.ocr.OCRLine
import com.fenrorex.universal.entity.ocr.OCRRegion
import com.fenrorex.universal.entity.ocr.OCRRequest
import com.fenrorex.universal.entity.ocr.OCRRespond
import com.fenrorex.universal.entity.ocr.OCRWord
import com.fenrorex.universal.ocr.IOCRCallback
import com.fenrorex.universal.ocr.IOCRRecognizer
import com.fenrorex.universal.utils.FileUtils

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.concurrent.ConcurrentHashMap

class IflytekOCR(private val context: Context) : IOCRRecognizer {

    private val LOCATION = "false"
    private val LANGUAGE = "cn|en"

    /**
     * Read when each result arrives, so a callback set later still gets results from requests
     * already running; while null, results and errors are dropped.
     */
    private var iCallback: IOCRCallback? = null
    /**
     * Keyed by session id. A second recognize with the same session replaces the earlier entry.
     * Written on the calling thread in onSubscribe and removed on the io thread in onComplete.
     */
    private var tasks = ConcurrentHashMap<Int, Disposable>()

    override fun callback(callback: IOCRCallback?) {
        this.iCallback = callback
    }

    /**
     * Disposes and forgets the session's subscription, which stops delivery to the observer. An
     * unknown session does nothing.
     */
    override fun cancle(session: Int) {
        try {
            tasks.remove(session)?.dispose()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * imagePath takes priority over imgData when both are set; with neither, the stream errors and
     * the callback gets 1005.
     */
    override fun recognize(body: OCRRequest) {
        Observable.create(ObservableOnSubscribe<Reply<OCRRespond>> { emitter ->
            val reply: Reply<OCRRespond>? = when {
                body.imagePath?.isNotEmpty() == true -> recognize(body.session, body.imagePath!!)
                body.imgData?.isNotEmpty() == true -> recognize(body.session, body.imgData!!)
                else -> null
            }

            when {
                // After onError, the following onComplete is ignored by the emitter, so this path
                // leaves the session's entry in tasks.
                reply == null -> emitter.onError(Throwable("invalid image source"))
                else -> emitter.onNext(reply)
            }

            emitter.onComplete()
        }).subscribeOn(Schedulers.io()).subscribe(object : Observer<Reply<OCRRespond>> {
            // Assigned in onSubscribe, which Rx calls before any other observer method, so
            // onComplete can read it.
            private lateinit var task: Disposable

            override fun onSubscribe(d: Disposable) {
                task = d
                tasks.put(body.session, d)
            }

            override fun onNext(reply: Reply<OCRRespond>) {
                // Code 0 means success. Any other code, whether an HTTP status or a service error
                // code, is passed through as is. For example, an HTTP 401 becomes onError(session,
                // 401).
                when (reply.code) {
                    0 -> iCallback?.onResult(reply.content)
                    else -> iCallback?.onError(body.session, reply.code)
                }
            }

            // Reached for a missing image source or an exception thrown inside the subscribe
            // block; both are reported as 1005.
            override fun onError(e: Throwable) {
                Logger.i("onError : ${e}")
                iCallback?.onError(body.session, 1005)
            }

            override fun onComplete() {
                Logger.i("onComplete")
                // Success drops this request's own entry, not a newer one under the same session.
                tasks.remove(body.session, task)
            }

        })
    }

    /**
     * Pairs a status code with optional content. It is used with String content for the HTTP layer
     * and with OCRRespond for the parsed result.
     */
    data class Reply<T>(val code: Int, val content: T?)

    private fun recognize(session: Int, imagePath: String): Reply<OCRRespond> {
        return recognize(session, FileUtils.fileToBytes(imagePath))
    }

    /**
     * state starts at 1005 and is returned for empty bytes or a failed header. For a non-200
     * status or an empty body, the HTTP code is returned instead. For example, a 200 with an empty
     * body gives Reply(200, null), which the observer reports as error 200.
     */
    private fun recognize(session: Int, images: ByteArray): Reply<OCRRespond> {
        var state = 1005

        when {
            images.isNotEmpty() -> {
                val imageBase64 = getBase64(images)
                val header = getPrintHeader()
                when {
                    header != null -> {
                        val clock = SystemClock.uptimeMillis()
                        // The Base64 text is URL-encoded because it can contain '+', '/' and '=',
                        // which form decoding would otherwise change.
                        val reply = post(Constant.URL_PRINT, header, "image=" + URLEncoder.encode(imageBase64, "UTF-8"))
                        Logger.i("recognize time : ${(SystemClock.uptimeMillis() - clock)}")
                        val content = reply.content
                        when {
                            // Only a 200 with a non-empty body is parsed, and parserResult's Reply
                            // is returned unchanged.
                            reply.code == HttpURLConnection.HTTP_OK && content != null && content.isNotEmpty() -> return parserResult(session, content)
                        }

                        state = reply.code
                        Logger.i("parse time : ${(SystemClock.uptimeMillis() - clock)}")
                    }

                    else -> Logger.w("ocr generate http header failure")
                }
            }
            else -> Logger.w("ocr invalid image file")
        }

        return Reply(state, null)
    }

    /**
     * Copies bounding_box fields into the rect. getIntValue truncates float values such as 414.0
     * to 414, and missing fields become 0. A missing bounding_box leaves the rect at its defaults.
     */
    private fun parserPosition(positionObj: JSONObject): OCRItemRect {
        return OCRItemRect().apply {
            val boundingBox = positionObj.getJSONObject("bounding_box")
            boundingBox?.let {
                val width = it.getIntValue("width")
                val height = it.getIntValue("height")
                val top = it.getIntValue("top")
                val left = it.getIntValue("left")
                x = left
                y = top
                this.width = width
                this.height = height
            }
        }
    }

    /**
     * {"data": {
    "document": {
    "rotate_angle": 1,
    "blocks": [
    {
    "type": 1,
    "lines": [
    {
    "score": 0.9657594561576843,
    "text": "Research","position": 
    {
    "bounding_box": {
    "width": 414.0,
    "top": 71.0,
    "height": 60.0,
    "left": 255.0
    }
    },
    "characters": [
    {
    "score": 0.9979318380355835,
    "text": "R",
    "position": {
    "bounding_box": {
    "width": 50.0,
    "top": 71.0,
    "height": 60.0,
    "left": 255.0
    }
    }
    },
    {
    "score": 0.9981777667999268,
    "text": "e",
    "position": {
    "bounding_box": {
    "width": 39.0,
    "top": 71.0,
    "height": 60.0,
    "left": 307.0
    }
    }
    },
     */
    private fun parserResult(session: Int, json: String): Reply<OCRRespond> {
        // Stays 1002 if parsing throws before a code is read, for example on malformed JSON. An
        // exception thrown later keeps whatever state was already set. Either way the respond,
        // with at least its session set, is returned.
        var state = 1002
        val respond = OCRRespond()
        try {
            respond.session = session
            respond.langId = -1
            respond.multiples = 1
            val jsonObj = JSON.parseObject(json)
            val code = jsonObj.getIntValue("code")
            // A non-zero top-level code becomes the returned state, and desc is logged.
            when (code) {
                0 -> {
                    val dataObj = jsonObj.getJSONObject("data")
                    // A non-zero error_code inside data is returned as the state.
                    state = dataObj.getIntValue("error_code")
                    when (state) {
                        0 -> {
                            val docObj = dataObj.getJSONObject("document")
                            val blocksArray = docObj.getJSONArray("blocks")
                            // With missing or empty blocks, words and regions stay unset and only
                            // rotate_angle is filled.
                            if (blocksArray != null && blocksArray.isNotEmpty()) {
                                val regions = arrayListOf<OCRRegion>()
                                val words = arrayListOf<OCRItemText>()
                                val lineResultArr = arrayListOf<OCRLine>()
                                blocksArray.apply {
                                    for (i in 0 until size) {
                                        val blockObj = getJSONObject(i)
                                        val lineArray = blockObj.getJSONArray("lines")
                                        if (lineArray != null && lineArray.isNotEmpty()) {
                                            for (j in 0 until lineArray.size) {
                                                val lineObj = lineArray.getJSONObject(j)
                                                val score = lineObj.getFloat("score")
                                                val text = lineObj.getString("text")
                                                // Lines with null or empty text are skipped
                                                // entirely, characters included, though they are
                                                // still logged below.
                                                if (text != null && text.isNotEmpty()) {
                                                    val line = OCRLine()
                                                    line.langId = -1
                                                    line.text = text
                                                    // Each line yields both an OCRLine and an
                                                    // OCRItemText, and both get the same rect instance.
                                                    val itemText = OCRItemText()
                                                    itemText.confidence = score
                                                    itemText.text = text
                                                    val positionObj = lineObj.getJSONObject("position")
                                                    if (positionObj != null) {
                                                        val rect = parserPosition(positionObj)
                                                        line.lineRect = rect
                                                        itemText.boundingBox = rect
                                                    }
                                                    val charsArray = lineObj.getJSONArray("characters")
                                                    if (charsArray != null && charsArray.isNotEmpty()) {
                                                        val ocrWords = arrayListOf<OCRWord>()
                                                        // Each character becomes an OCRWord with its own
                                                        // rect and text.
                                                        for (k in 0 until charsArray.size) {
                                                            val charObj = charsArray.getJSONObject(k)
                                                            val word = OCRWord()
                                                            val charPositionObj = charObj.getJSONObject("position")
                                                            if (charPositionObj != null) {
                                                                val rect = parserPosition(charPositionObj)
                                                                word.lineRect = rect
                                                            }
                                                            charObj.getFloat("score")
                                                            word.word = charObj.getString("text")
                                                            ocrWords.add(word)
                                                        }
                                                        line.words = ocrWords
                                                    }
                                                    lineResultArr.add(line)
                                                    words.add(itemText)
                                                }

                                                Logger.i("line text : $text")
                                            }
                                        }
                                    }
                                }

                                // All blocks merge into one region. Its text joins the line texts
                                // with a trailing newline each, so lines "Research" and "Paper"
                                // give "Research\nPaper\n".
                                val region = OCRRegion()
                                region.langId = -1
                                region.lines = lineResultArr
                                val regionSb = StringBuilder()
                                lineResultArr.forEach() {
                                    regionSb.append(it.text).append("\n")
                                }
                                region.text = regionSb.toString()
                                regions.add(region)
                                respond.words = words
                                respond.regions = regions
                            }

                            // Read whenever error_code is 0, even when there were no blocks.
                            val angle = docObj.getIntValue("rotate_angle")
                            respond.textAngle = angle
                        }
                        else -> Logger.w("ocr failure, ${dataObj.getString("error_msg")}")
                    }
                }
                else -> {
                    state = code
                    Logger.w("ocr failure, ${jsonObj.getString("desc")}")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Reply(state, respond)
    }

    /**
     * 生成http请求头
     */
    private fun getPrintHeader(): Map<String, String>? {
        // Stays null if any step throws; recognize then reports 1005.
        var header: MutableMap<String, String>? = null
        try {
            val time = System.currentTimeMillis()
            // Epoch seconds as a string; the same string goes into both the checksum and
            // X-CurTime.
            val curTime = (time / 1000).toString()
            // Fixed parameter selecting the recognize_document engine, sent Base64-encoded in
            // X-Param.
            val param = "{\"engine_type\": \"recognize_document\"}"
            val bytes = param.toByteArray(Charset.forName("UTF-8"))
            val paramBase64 = getBase64(bytes)
            // MD5 hex of API key + curTime + paramBase64, in that order. Changing the order or any
            // part changes the checksum.
            val checkSum = DigestUtil.md5Hex(Constant.getApikey(context) + curTime + paramBase64)
            header = mutableMapOf<String, String>()
            header["Content-Type"] = "application/x-www-form-urlencoded; charset=utf-8"
            header["X-Param"] = paramBase64
            header["X-CurTime"] = curTime
            header["X-CheckSum"] = checkSum
            header["X-Appid"] = Constant.getAppid(context)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return header
    }

    /**
     * 发送post请求
     *
     * @param url
     *         发送请求的 URL
     * @param body
     *         请求的body部分
     * @return HttpConnection响应内容
     */
    private fun post(url: String, header: Map<String, String>, body: String): Reply<String> {
        var out: PrintWriter? = null
        var input: BufferedReader? = null
        var connection: HttpURLConnection? = null
        val result = StringBuilder()
        // Stays -1 if an exception happens before the response code is read, though the catch then
        // returns 1007 instead.
        var code = -1

        try {
            val realUrl = URL(url)
            /*
			 * http header 参数
			 */
            connection = realUrl.openConnection() as HttpURLConnection
            // Request properties must be set before the output stream is opened, because
            // HttpURLConnection rejects them once connected.
            for (entry in header.entries) {
                connection.setRequestProperty(entry.key, entry.value)
            }

            //  设置通用的请求属性
            connection.doOutput = true

            connection.doInput = true

            /*
            获取HttpConnection对象对应的输出流
             */
            out = PrintWriter(connection.outputStream)
            /*
            发送请求参数
             */
            out.print(body)
            /*
            flush输出流的缓冲
             */
            out.flush()

            // Reading responseCode completes the request; only a 200 has its body read, and other
            // codes return an empty string.
            code = connection.responseCode
            when (code) {
                HttpURLConnection.HTTP_OK -> {
                    /*
                     * 获取HttpConnection响应的输入流
                     */
                    input = BufferedReader(InputStreamReader(connection.inputStream))
                    // Stops at end of stream or at the first empty line. Lines are appended
                    // without separators, which leaves JSON intact.
                    while (true) {
                        val line = input.readLine()
                        if (line.isNullOrEmpty()) break
                        result.append(line)
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception returns 1007 with whatever was read so far; the finally block still
            // runs.
            e.printStackTrace()
            return Reply(1007, result.toString())
        } finally {
            // Closing the writer and reader and disconnecting also run on error; each is
            // null-checked because failure may come before it was created.
            out?.close()
            input?.close()
            connection?.disconnect()
        }

        return Reply(code, result.toString())
    }

    private fun getBase64(bytes: ByteArray): String {
        return Base64.encode(bytes)
    }

}
