/*
 * Runs each iFlytek recognizer once on the picture named by a system property and prints every
 * recognized line with its rectangle, or the error code. The key JSON goes into preferences before
 * either recognizer is built. For each recognizer a fresh latch is counted down by whichever
 * callback fires, and the loop waits at most sixty seconds for it, so a recognizer that stays
 * silent only delays the next one.
 */
package com.fenrorex.ocr.iflytek

import android.content.Context
import com.fenrorex.universal.entity.ocr.OCRRequest
import com.fenrorex.universal.entity.ocr.OCRRespond
import com.fenrorex.universal.ocr.IOCRCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Example (run by name, see the README): recognizes the picture given as -Dimage with both
 * recognizers, using the key given as -Dappid and -Dapikey, and prints what comes back.
 */
@RunWith(RobolectricTestRunner::class)
class IflytekExample {
    @Test
    fun recognize() {
        val context: Context = RuntimeEnvironment.getApplication()
        // The host app's part: its key for slot 0.
        context.getSharedPreferences("fenrorex_config", Context.MODE_PRIVATE).edit()
            .putString("key_0", """{"ocr":{"appid":"${System.getProperty("appid")}","key":"${System.getProperty("apikey")}"}}""")
            .commit()
        for (recognizer in listOf(IflytekOCR(context), IflytekHandwrite(context))) {
            val done = CountDownLatch(1)
            recognizer.callback(object : IOCRCallback {
                override fun onResult(respond: OCRRespond?) {
                    // Regions may be null and a region's lines may be null; both count as nothing
                    // to print.
                    respond?.regions?.flatMap { it.lines.orEmpty() }?.forEach {
                        val rect = it.lineRect
                        println("${recognizer.javaClass.simpleName}: \"${it.text}\" at x=${rect?.x} y=${rect?.y} width=${rect?.width} height=${rect?.height}")
                    }
                    done.countDown()
                }

                override fun onError(session: Int, code: Int) {
                    println("${recognizer.javaClass.simpleName}: error $code")
                    done.countDown()
                }
            })
            recognizer.recognize(OCRRequest().apply { session = 1; imagePath = System.getProperty("image") })
            // The result of await is ignored, so a timeout looks the same here as an answer.
            done.await(60, TimeUnit.SECONDS)
        }
    }
}
