/*
 * Checks the Microsoft, Ali and combined scenes and the scene manager against StandInServices.
 * Those services tag a generated red and blue picture by colour, so every expected word set is
 * known in advance. Scenes deliver on the main looper, so run sends a request and then idles that
 * looper in short steps until a callback has recorded something or time runs out. The class setup
 * also serves the same picture over loopback HTTP, so requests by URL are covered too.
 */
package com.fenrorex.ocr.scene.ocr

import android.content.Context
import android.os.Looper
import com.fenrorex.ocr.scene.config.LanguageState
import com.fenrorex.ocr.scene.entity.OCRAnalysisResult
import com.fenrorex.ocr.scene.entity.OCRBody
import com.fenrorex.standin.StandInServices
import com.fenrorex.universal.entity.scene.SceneConfig
import com.sun.net.httpserver.HttpServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Properties
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class OCRScenesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** Records what a scene reports. */
    private class Reported : IOCRSceneCallback {
        var result: OCRAnalysisResult? = null
        var error: Pair<Int, String>? = null
        // True once either callback has fired; run polls it to stop idling early.
        val answered get() = result != null || error != null
        // Each word is flattened to its four fields and collected in a set, so comparisons ignore
        // the order of tags.
        val words get() = result!!.words!!.map { "${it.word} ${it.confidence} ${it.provider} ${it.language}" }.toSet()

        override fun onResult(result: OCRAnalysisResult?) {
            this.result = result
        }

        override fun onError(session: Int, msg: String) {
            error = session to msg
        }
    }

    /**
     * Every body uses session 5. configs stays unset when no provider is given, which the manager
     * test below expects to mean Microsoft.
     */
    private fun body(path: String, language: LanguageState? = LanguageState.ENGLISH, vararg providers: Int) = OCRBody().apply {
        session = 5
        this.path = path
        languageState = language
        if (providers.isNotEmpty()) configs = providers.map { SceneConfig().apply { provider = it } }
    }

    /** Idles the main looper, where the scenes answer, until the scene has answered or [seconds] pass. */
    private fun run(scene: IOCRScene, body: OCRBody, cancel: Boolean = false, seconds: Int = 30): Reported {
        val reported = Reported()
        scene.callback(reported)
        scene.analysisImage(body)
        // Cancel follows the request before any idling, so nothing can have been delivered on the
        // main looper yet.
        if (cancel) scene.cancel(body.session)
        idle(seconds) { reported.answered }
        return reported
    }

    private fun idle(seconds: Int, done: () -> Boolean = { false }) {
        // For example, 30 seconds puts the deadline 30000 ms ahead. Each pass sleeps 20 ms so
        // background requests can progress, then runs whatever they posted to the main looper.
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun microsoftTagsALocalPictureAndOneByUrlInTheAskedLanguage() {
        assertEquals(MICROSOFT, run(MicrosoftOCRScene(context), body(picture.path)).words)
        // The picture server's URL with CHINESE must give the same colours and shares under
        // Chinese names, with language zh.
        assertEquals(setOf("红色 0.6 2 zh", "蓝色 0.4 2 zh"), run(MicrosoftOCRScene(context), body(url, LanguageState.CHINESE)).words)
    }

    @Test
    fun aliTagsALocalPictureAndOneByUrl() {
        assertEquals(ALI, run(AliOCRScene(context), body(picture.path)).words)
        assertEquals(ALI, run(AliOCRScene(context), body(url)).words)
    }

    @Test
    fun allSceneMergesBothAndCountsAMissingLanguageAsMicrosoftsReply() {
        val all = AllOCRScene(context)
        val first = run(all, body(picture.path))
        // The combined scene must deliver both providers' words in one result.
        assertEquals(MICROSOFT + ALI, first.words)
        // With no language the Microsoft scene fails on its own, as the last check of the
        // empty-path test shows, yet the combined result still arrives, holding only Ali's words.
        assertEquals(ALI, run(all, body(picture.path, null)).words)
        // The result delivered first keeps its words.
        assertEquals(MICROSOFT + ALI, first.words)
    }

    @Test
    fun managerSendsToTheConfiguredProvidersAndMicrosoftWhenNoneIs() {
        val manager = createOCRSceneManager(context)
        // Providers 2 and 10 are Microsoft and Ali, the numbers OCRWord carries.
        val first = run(manager, body(picture.path, LanguageState.ENGLISH, 2, 10))
        assertEquals(MICROSOFT + ALI, first.words)
        assertEquals(MICROSOFT, run(manager, body(picture.path)).words)
        // Naming only provider 10 sends to Ali alone.
        assertEquals(ALI, run(manager, body(picture.path, LanguageState.ENGLISH, 10)).words)
        assertEquals(MICROSOFT + ALI, first.words)
        // A provider named twice answers once; one with no scene counts as a reply with no words.
        assertEquals(MICROSOFT, run(manager, body(picture.path, LanguageState.ENGLISH, 2, 2)).words)
        assertEquals(MICROSOFT, run(manager, body(picture.path, LanguageState.ENGLISH, 2, 3)).words)
    }

    @Test
    fun aNewRequestDropsTheRepliesOfOneStillPending() {
        // Sends the first request without waiting, then the second through run. Two more seconds
        // of idling give a late reply from the first a chance to arrive; it must change neither
        // the words nor the error.
        fun afterPending(scene: IOCRScene, pending: OCRBody, next: OCRBody): Set<String> {
            scene.analysisImage(pending)
            val reported = run(scene, next)
            idle(2)
            assertEquals(null, reported.error)
            return reported.words
        }
        // missing.png does not exist, so the pending request could only fail; the null error and
        // the full word set show its reply was dropped.
        assertEquals(MICROSOFT + ALI, afterPending(AllOCRScene(context), body("missing.png"), body(picture.path)))
        // The manager's next request goes to another provider.
        assertEquals(MICROSOFT, afterPending(createOCRSceneManager(context), body("missing.png", LanguageState.ENGLISH, 10), body(picture.path, LanguageState.ENGLISH, 2)))
    }

    @Test
    fun emptyPathOrNoLanguageGoesToOnErrorWithTheSession() {
        for (scene in listOf(MicrosoftOCRScene(context), AliOCRScene(context), AllOCRScene(context), createOCRSceneManager(context))) {
            // An empty path must end in onError carrying session 5 for every scene, the manager
            // included.
            assertEquals(5, run(scene, body("")).error!!.first)
        }
        assertEquals(5, run(MicrosoftOCRScene(context), body(picture.path, null)).error!!.first)
    }

    @Test
    fun refusedCredentialsGoToOnError() {
        // Copies the module's config and changes only the Microsoft key and the Ali secret, so
        // services started from the copy refuse the credentials the scenes send.
        val config = Properties().apply { File(CONFIG).inputStream().use { load(it) } }
        config.setProperty("microsoftKeyValue", "another-key")
        config.setProperty("aliAKSecret", "another-secret")
        val file = File.createTempFile("refusing", ".properties").apply { deleteOnExit() }
        file.outputStream().use { config.store(it, null) }
        // A second instance with its own keystore directory and a free port; the finally block
        // points the JVM back at the shared one even when an assertion fails.
        StandInServices("test-appid", "test-apikey", file, File("target/standin-refusing"), 0).use {
            it.useFromThisJvm()
            try {
                // Microsoft's refusal shows up only as the status in MicrosoftRequest's exception
                // message, while Ali's error body is read, so its errno text reaches the message.
                assertTrue(run(MicrosoftOCRScene(context), body(picture.path)).error!!.second.contains("401"))
                assertTrue(run(AliOCRScene(context), body(picture.path)).error!!.second.contains("\"errno\":4003"))
            } finally {
                services.useFromThisJvm()
            }
        }
    }

    @Test
    fun cancelledRequestReportsNothing() {
        for (scene in listOf(MicrosoftOCRScene(context), AliOCRScene(context), AllOCRScene(context), createOCRSceneManager(context))) {
            // Two seconds of idling with no callback counts as no answer; the provider list
            // matters only to the manager.
            assertFalse(run(scene, body(picture.path, LanguageState.ENGLISH, 2, 10), cancel = true, seconds = 2).answered)
        }
    }

    companion object {
        const val CONFIG = "src/main/assets/ocr_scene_config.properties"
        /**
         * The picture is 200 wide, so the colour sampling step is 1: 120 of 200 columns are red
         * and 80 blue, giving 0.6 and 0.4. Ali's 60 and 40 are expected as the same text.
         */
        val MICROSOFT = setOf("red 0.6 2 en", "blue 0.4 2 en")
        val ALI = setOf("红色 0.6 10 zh", "蓝色 0.4 10 zh")
        lateinit var services: StandInServices
        lateinit var pictureServer: HttpServer
        lateinit var picture: File
        lateinit var url: String

        @BeforeClass
        @JvmStatic
        fun start() {
            services = StandInServices("test-appid", "test-apikey", File(CONFIG), File("target/standin"), 0)
            services.useFromThisJvm()
            // Three fifths red, two fifths blue.
            val image = BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB)
            image.createGraphics().apply {
                // 0xE00000 has brightness about 0.88, full saturation and hue 0, so it is named
                // red; 0x0000E0 has hue 240, which falls in blue.
                color = Color(0xE00000)
                fillRect(0, 0, 120, 100)
                color = Color(0x0000E0)
                fillRect(120, 0, 80, 100)
            }
            picture = File.createTempFile("picture", ".png").apply { deleteOnExit() }
            ImageIO.write(image, "png", picture)
            val bytes = picture.readBytes()
            pictureServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/picture.png") { it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.use { out -> out.write(bytes) } }
                start()
            }
            // The URL is plain HTTP, so the https proxy settings do not apply and the picture is
            // fetched directly from this server.
            url = "http://127.0.0.1:${pictureServer.address.port}/picture.png"
        }

        @AfterClass
        @JvmStatic
        fun stop() {
            // Stops the proxy and HTTPS server, then the picture server without delay.
            services.close()
            pictureServer.stop(0)
        }
    }
}
