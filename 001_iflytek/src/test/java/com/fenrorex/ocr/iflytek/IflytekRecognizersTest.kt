/*
 * Drives both iFlytek recognizers end to end against StandInServices, which reads the picture with
 * tesseract and answers under iFlytek's host through its proxy. The class setup starts those
 * services once, points this JVM's HTTPS at them and draws a two-line picture. Before each test,
 * configureKey stores the appid and key they accept. Each check registers a Reported callback,
 * sends one request with its own session number, blocks until the first callback fires, then
 * asserts on what was recorded.
 */
package com.fenrorex.ocr.iflytek

import android.content.Context
import com.fenrorex.standin.StandInServices
import com.fenrorex.universal.entity.ocr.OCRRequest
import com.fenrorex.universal.entity.ocr.OCRRespond
import com.fenrorex.universal.ocr.IOCRCallback
import com.fenrorex.universal.ocr.IOCRRecognizer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class IflytekRecognizersTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Records what a recognizer reports. */
    private class Reported : IOCRCallback {
        // Counted down by either callback, so await returns after the first answer of any kind.
        val done = CountDownLatch(1)
        var respond: OCRRespond? = null
        var error: Pair<Int, Int>? = null

        override fun onResult(respond: OCRRespond?) {
            this.respond = respond
            done.countDown()
        }

        override fun onError(session: Int, code: Int) {
            error = session to code
            done.countDown()
        }
    }

    @Before
    fun configureKey() = configure("""{"ocr":{"appid":"test-appid","key":"test-apikey"}}""")

    /**
     * A null key removes key_0, since putString with a null value acts as remove. commit writes
     * synchronously, so the change is in place before the next request.
     */
    private fun configure(key: String?) {
        context.getSharedPreferences("fenrorex_config", Context.MODE_PRIVATE).edit().putString("key_0", key).commit()
    }

    private fun run(recognizer: IOCRRecognizer, request: OCRRequest): Reported {
        val reported = Reported()
        recognizer.callback(reported)
        recognizer.recognize(request)
        // Fails the test instead of hanging when neither callback fires within thirty seconds.
        assertTrue("no answer", reported.done.await(30, TimeUnit.SECONDS))
        return reported
    }

    private fun request(session: Int, path: String? = null, bytes: ByteArray? = null) =
        OCRRequest().apply { this.session = session; imagePath = path; imgData = bytes }

    @Test
    fun printedTextComesBackAsLinesWithRectsAndCharacters() {
        val respond = run(IflytekOCR(context), request(7, path = picture.path)).respond!!
        assertEquals(7, respond.session)
        val lines = respond.regions!!.single().lines!!
        assertEquals(LINES, lines.map { it.text })
        // The region text is each line followed by a line break, the last one included.
        assertEquals(LINES.joinToString("") { "$it\n" }, respond.regions!![0].text)
        assertEquals(LINES, respond.words!!.map { it.text })
        assertTrue(respond.words!!.all { it.confidence > 0.5f })
        val rect = lines[0].lineRect!!
        // LEFT - 10 leaves slack where the text starts, and 20 to 80 fits 48-point type. With x
        // near 440, a width that held the right edge instead would carry x plus width well past
        // 900.
        assertTrue(rect.x >= LEFT - 10 && rect.x + rect.width <= WIDTH && rect.height in 20..80)
        // Characters are joined with no separator, so the line's spaces are dropped before
        // comparing.
        assertEquals(LINES[0].replace(" ", ""), lines[0].words!!.joinToString("") { it.word!! })
    }

    @Test
    fun handwritingComesBackWithRectsInsideThePicture() {
        // The same picture goes in as bytes rather than a path, so both input routes are covered.
        val respond = run(IflytekHandwrite(context), request(8, bytes = picture.readBytes())).respond!!
        assertEquals(8, respond.session)
        assertEquals(-1, respond.textAngle)
        val lines = respond.regions!!.single().lines!!
        assertEquals(LINES, lines.map { it.text })
        lines.forEach {
            val rect = it.lineRect!!
            assertTrue(rect.x >= LEFT - 10 && rect.x + rect.width <= WIDTH && rect.y + rect.height <= HEIGHT)
        }
    }

    @Test
    fun configuredKeyWinsAndWithoutOneTheRequestEndsIn1005() {
        // Constant reads back what configureKey stored before this test began.
        assertEquals("test-appid", Constant.getAppid(context))
        assertEquals("test-apikey", Constant.getApikey(context))
        configure(null)
        for (recognizer in listOf(IflytekOCR(context), IflytekHandwrite(context))) {
            // With key_0 removed, both recognizers must report 1005 along with the request's own
            // session, 3.
            assertEquals(3 to 1005, run(recognizer, request(3, path = picture.path)).error)
        }
    }

    @Test
    fun noImageEndsIn1005AndARefusedKeyInTheServiceCode() {
        for (recognizer in listOf(IflytekOCR(context), IflytekHandwrite(context))) {
            // Called inside the loop because the previous pass left the wrong key in place.
            configureKey()
            // Session 4 has neither a path nor bytes, and session 5 names a file that does not
            // exist; both must end in 1005.
            assertEquals(4 to 1005, run(recognizer, request(4)).error)
            assertEquals(5 to 1005, run(recognizer, request(5, path = "/no/such/picture.png")).error)
            configure("""{"ocr":{"appid":"test-appid","key":"wrong-apikey"}}""")
            // StandInServices answers 10105 when the checksum made from the wrong apikey does not
            // match, so the recognizer must pass the service's code through.
            assertEquals(6 to 10105, run(recognizer, request(6, bytes = picture.readBytes())).error)
        }
    }

    @Test
    fun cancelledRequestReportsNothing() {
        for (recognizer in listOf(IflytekOCR(context), IflytekHandwrite(context))) {
            val reported = Reported()
            recognizer.callback(reported)
            recognizer.recognize(request(9, path = picture.path))
            recognizer.cancle(9)
            // Cancelling right after sending must keep both callbacks silent; three seconds only
            // bounds the wait.
            assertTrue(!reported.done.await(3, TimeUnit.SECONDS))
            assertNull(reported.respond)
        }
    }

    companion object {
        /**
         * Drawn one per row and expected back as the recognized lines, in the same order.
         */
        val LINES = listOf("Hello stand in", "Second line here")
        const val WIDTH = 900
        const val HEIGHT = 240
        const val LEFT = 440
        lateinit var services: StandInServices
        lateinit var picture: File

        @BeforeClass
        @JvmStatic
        fun start() {
            // Accepts only test-appid and test-apikey, the values configureKey writes; proxy port
            // 0 picks a free port.
            services = StandInServices("test-appid", "test-apikey",
                File("../002_scene/src/main/assets/ocr_scene_config.properties"), File("target/standin"), 0)
            services.useFromThisJvm()
            // Two lines of text, right of the middle, so a width taken as the right edge leaves the picture.
            val image = BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply {
                color = Color.WHITE
                fillRect(0, 0, WIDTH, HEIGHT)
                color = Color.BLACK
                font = Font(Font.SANS_SERIF, Font.PLAIN, 48)
                // Baselines fall at y 90 and 180, so both lines sit inside the 240-pixel height.
                LINES.forEachIndexed { i, line -> drawString(line, LEFT, 90 + 90 * i) }
            }
            // A temporary file deleted when the JVM exits; the tests pass it either as a path or
            // as its bytes.
            picture = File.createTempFile("lines", ".png").apply { deleteOnExit() }
            ImageIO.write(image, "png", picture)
        }

        @AfterClass
        @JvmStatic
        fun stop() = services.close()
    }
}
