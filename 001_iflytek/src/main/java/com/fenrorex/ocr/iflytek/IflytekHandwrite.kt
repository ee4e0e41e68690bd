/*
 * Runs handwriting OCR by posting a Base64 image to the handwriting endpoint and turning the JSON
 * reply into an OCRRespond. recognize(OCRRequest) does the blocking work on the RxJava io
 * scheduler: it loads the bytes, builds signed headers, posts a form body, parses the result and
 * reports through the IOCRCallback set by callback(). Each running request is kept in tasks under
 * its session so cancle can dispose it, and the entry is dropped when the request completes.
 * Results go to whichever callback is set when they arrive, so callback() should be called before
 * recognize.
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
import com.fenrorex.universal.ocr.IOCRCallback
import com.fenrorex.universal.ocr.IOCRRecognizer
import com.fenrorex.universal.utils.FileUtils
import io.reactivex.Observable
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

class IflytekHandwrite(private val context: Context) : IOCRRecognizer {
    /**
     * Written by callback() and read on an io thread; while it is null, results and errors are
     * dropped.
     */
    private var iCallback: IOCRCallback? = null
    /**
     * Maps a session to the Disposable of its running request; a second request with the same
     * session replaces the entry, so only the newer one can then be cancelled.
     */
    private var tasks = ConcurrentHashMap<Int, Disposable>()

    override fun callback(callback: IOCRCallback?) {
        this.iCallback = callback
    }

    override fun cancle(session: Int) {
        try {
            // An unknown session finds no entry and does nothing; disposing stops further delivery
            // to the Observer.
            val task = tasks.remove(session)
            task?.dispose()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun recognize(body: OCRRequest) {
        Observable.create<Reply<OCRRespond>> {
            // A non-empty imagePath wins when both sources are set; with neither, reply stays
            // null.
            val reply = when {
                !body.imagePath.isNullOrEmpty() -> recognize(body.session, body.imagePath!!)
                body.imgData?.isNotEmpty() == true -> recognize(body.session, body.imgData!!)
                else -> null
            }
            if (reply == null) {
                // Routes to the Observer's onError, which reports code 1005 for this session.
                it.onError(Throwable("invalid image source"))
            } else {
                it.onNext(reply)
            }
            it.onComplete()
        }.subscribeOn(Schedulers.io()).subscribe(object: Observer<Reply<OCRRespond>> {
            private lateinit var task: Disposable

            // With subscribeOn this runs on the caller's thread before the io work starts, so the
            // entry exists for the whole request.
            override fun onSubscribe(d: Disposable) {
                task = d
                tasks[body.session] = d
            }

            override fun onNext(reply: Reply<OCRRespond>) {
                when (reply.code) {
                    // Only code 0 hands the OCRRespond on; any other code, whether from the
                    // service or an HTTP status, goes out as the error code and the content is
                    // dropped.
                    0 -> iCallback?.onResult(reply.content)
                    else -> iCallback?.onError(body.session, reply.code)
                }
            }

            override fun onError(e: Throwable) {
                Logger.i("onError : $e")
                // Any throwable thrown inside the create block also lands here and is reported as
                // 1005.
                iCallback?.onError(body.session, 1005)
            }

            override fun onComplete() {
                Logger.i("onComplete")
                // Only this request's own entry goes, not a newer one under the same session.
                tasks.remove(body.session, task)
            }
        })
    }

    private fun recognize(session: Int, imagePath: String) : Reply<OCRRespond> {
        return recognize(session, FileUtils.fileToBytes(imagePath))
    }

    private fun recognize(session: Int, images: ByteArray) : Reply<OCRRespond> {
        // The result is 1005 for empty bytes or a missing header, otherwise the code from post: an
        // HTTP status, or 1007 on an exception.
        var code = 1005
        if (images.isNotEmpty()) {
            val imageBase64 = getBase64(images)
            val header = getHandwriteHeader()
            if (header != null) {
                val time = SystemClock.uptimeMillis()
                // The Base64 text is URL-encoded because its +, / and = characters would otherwise
                // be misread in a form-urlencoded body.
                val reply = post(Constant.URL_HANDWRITE, header, "image=${URLEncoder.encode(imageBase64, "UTF-8")}")
                Logger.i("recognize time : ${SystemClock.uptimeMillis()-time}")
                if (reply.code == HttpURLConnection.HTTP_OK) {
                    if (!reply.content.isNullOrEmpty()) {
                        return parserResult(session, reply.content!!)
                    }
                }
                code = reply.code
                Logger.i("parse time : ${SystemClock.uptimeMillis()-time}")
            } else {
                code = 1005
                Logger.w("ocr generate http header failure")
            }
        } else {
            code = 1005
            Logger.w("ocr invalid image file")
        }
        return Reply(code, null)
    }

    /**
     * Width and height are right_bottom minus top_left. For example, top_left (10,20) and
     * right_bottom (110,60) give x=10, y=20, width=100, height=40. If a corner is missing, the
     * default rect is returned.
     */
    private fun parserPosition(positionObj: JSONObject) : OCRItemRect {
        val rect = OCRItemRect()
        val topLeft = positionObj.getJSONObject("top_left")
        val rightBottom = positionObj.getJSONObject("right_bottom")
        if (topLeft != null && rightBottom != null) {
            // getIntValue yields 0 for a missing x or y, so an absent coordinate counts as 0
            // instead of failing.
            val top = topLeft.getIntValue("y")
            val left = topLeft.getIntValue("x")
            val width = rightBottom.getIntValue("x") - left
            val height = rightBottom.getIntValue("y") - top
            rect.x = left
            rect.y = top
            rect.width = width
            rect.height = height
        }
        return rect
    }

    private fun parserResult(session: Int, json: String) : Reply<OCRRespond> {
        // Stays 1002 if parsing throws, and the partly filled respond is still returned with it.
        var code: Int = 1002
        val respond = OCRRespond()
        Logger.i("result : $json")
        try {
            respond.session = session
            respond.langId = -1
            respond.multiples = 1
            val jsonObj = JSON.parseObject(json)
            // Success depends on the service's code field, separate from the HTTP 200 already
            // checked by the caller.
            when (jsonObj.getIntValue("code")) {
                0 -> {
                    val dataObj = jsonObj.getJSONObject("data")
                    val blocksArray = dataObj.getJSONArray("block")
                    if (!blocksArray.isNullOrEmpty()) {
                        val regions = mutableListOf<OCRRegion>()
                        val words = mutableListOf<OCRItemText>()
                        val lines = mutableListOf<OCRLine>()
                        // Blocks are flattened: every line of every block ends up in one lines
                        // list, in order.
                        for (bIndex in 0 until blocksArray.size) {
                            val blockObj = blocksArray.getJSONObject(bIndex)
                            val lineArray = blockObj.getJSONArray("line")
                            if (!lineArray.isNullOrEmpty()) {
                                for (lIndex in 0 until lineArray.size) {
                                    val lineObj = lineArray.getJSONObject(lIndex)
                                    val score = lineObj.getFloat("confidence")
                                    val wordArray = lineObj.getJSONArray("word")
                                    if (!wordArray.isNullOrEmpty()) {
                                        // Words are joined with single spaces and empty contents
                                        // are skipped, so "ab", "", "cd" give "ab cd".
                                        val buffer = StringBuilder()
                                        for (wIndex in 0 until wordArray.size) {
                                            val wordObj = wordArray.getJSONObject(wIndex)
                                            val content = wordObj.getString("content")
                                            if (!content.isNullOrEmpty()) {
                                                if (!buffer.isEmpty()) buffer.append(" ")
                                                buffer.append(content)
                                            }
                                        }
                                        val text = buffer.toString()
                                        val line = OCRLine()
                                        line.langId = -1
                                        line.text = text
                                        // respond.words gets one entry per line, not per word,
                                        // carrying the line's text and confidence.
                                        val itemText = OCRItemText()
                                        itemText.confidence = score
                                        itemText.text = text
                                        val positionObj = lineObj.getJSONObject("location")
                                        if (positionObj != null) {
                                            val rect = parserPosition(positionObj)
                                            // The line and the item share one OCRItemRect
                                            // instance, so changing one changes the other.
                                            line.lineRect = rect
                                            itemText.boundingBox = rect
                                        }
                                        // A line is added even when all its word contents were
                                        // empty, giving it empty text.
                                        lines.add(line)
                                        words.add(itemText)
                                        Logger.i("line text : $text")
                                    }
                                }
                            }
                        }
                        // All lines go into a single region whose text ends each line with a
                        // newline, so lines "a" and "b" give "a\nb\n".
                        val region = OCRRegion()
                        region.langId = -1
                        region.lines = lines
                        val buffer = StringBuilder()
                        for (item in lines) {
                            buffer.append(item.text).append("\n")
                        }
                        region.text = buffer.toString()
                        regions.add(region)
                        respond.words = words
                        respond.regions = regions
                    }
                    // Set for every code-0 reply, including one with no blocks, which leaves words
                    // and regions unset.
                    respond.textAngle = -1
                    code = 0
                }
                else -> {
                    // The service's non-zero code is passed on unchanged as the error code.
                    code = jsonObj.getIntValue("code")
                    Logger.w("ocr failure, ${jsonObj.getString("desc")}")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return Reply(code, respond)
    }

    private fun getHandwriteHeader(): Map<String, String>? {
        var map: MutableMap<String, String>? = null
        try {
            val language = "cn|en"
            val location = "true"
            // Whole seconds since the epoch: 12345678 ms becomes "12345".
            val curTime = (System.currentTimeMillis()/1000).toString()
            val param = "{\"language\":\"${language}\",\"location\":\"${location}\"}"
            val paramBase64 = getBase64(param.toByteArray(Charset.forName("UTF-8")))
            // MD5 hex of API key, time and Base64 parameters concatenated in that order, using the
            // same curTime and paramBase64 sent in X-CurTime and X-Param.
            val checkSum = DigestUtil.md5Hex("${Constant.getApikey(context)}${curTime}${paramBase64}")
            map = mutableMapOf<String, String>()
            map["Content-Type"] = "application/x-www-form-urlencoded; charset=utf-8"
            map["X-Param"] = paramBase64
            map["X-CurTime"] = curTime
            map["X-CheckSum"] = checkSum
            map["X-Appid"] = Constant.getAppid(context)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        return map
    }

    /**
     * Pairs a status code with optional content: an HTTP body as String from post, or an
     * OCRRespond from parsing.
     */
    data class Reply<T>(val code: Int, val content: T? = null)

    private fun post(url: String, header: Map<String, String>, body: String): Reply<String> {
        var code = -1
        val buffer = StringBuilder()
        var httpConnection: HttpURLConnection? = null
        var output: PrintWriter? = null
        var input: BufferedReader? = null
        try {
            val realUrl = URL(url)
            httpConnection = realUrl.openConnection() as HttpURLConnection
            for (item in header.entries) {
                httpConnection.setRequestProperty(item.key, item.value)
            }
            // Enabling output makes HttpURLConnection send the request as a POST.
            httpConnection.doOutput = true
            httpConnection.doInput = true
            output = PrintWriter(httpConnection.getOutputStream())
            output.print(body)
            output.flush()
            // Reading responseCode sends the request and blocks until the reply's status arrives.
            code = httpConnection.responseCode
            when(code) {
                HttpURLConnection.HTTP_OK -> {
                    input = BufferedReader(InputStreamReader(httpConnection.inputStream))
                    while (true) {
                        val line = input.readLine()
                        // Reading stops at end of stream or at the first empty line, and lines are
                        // joined without separators.
                        if (line.isNullOrEmpty()) break
                        buffer.append(line)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception, even one after a status was read, replaces the code with 1007.
            code = 1007
        } finally {
            // Cleanup runs on every path; a null here means that step was never reached.
            output?.close()
            input?.close()
            httpConnection?.disconnect()
        }
        /**
         * For a non-200 status the content is an empty string, not null.
         */
        return Reply(code, buffer.toString())
    }

    private fun getBase64(bytes: ByteArray): String {
        return Base64.encode(bytes)
    }
}
