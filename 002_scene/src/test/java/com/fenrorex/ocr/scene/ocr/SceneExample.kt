/*
 * Tags one picture through each scene in turn (the Microsoft, Ali and combined scenes, then the
 * manager with providers 2 and 10) and prints each word or error. After each request the loop
 * idles the main looper every 20 ms until a callback sets answered or a minute passes, then moves
 * on even without an answer.
 */
package com.fenrorex.ocr.scene.ocr

import android.os.Looper
import com.fenrorex.ocr.scene.config.LanguageState
import com.fenrorex.ocr.scene.entity.OCRAnalysisResult
import com.fenrorex.ocr.scene.entity.OCRBody
import com.fenrorex.universal.entity.scene.SceneConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Example (run by name, see the README): tags the picture file or URL given as -Dpicture in the
 * language given as -Dlanguage (en or zh) through each scene and the manager, and prints the words.
 */
@RunWith(RobolectricTestRunner::class)
class SceneExample {
    @Test
    fun tag() {
        val context = RuntimeEnvironment.getApplication()
        val scenes = listOf(
            "Microsoft" to MicrosoftOCRScene(context), "Ali" to AliOCRScene(context),
            "All" to AllOCRScene(context), "Manager" to createOCRSceneManager(context),
        )
        for ((name, scene) in scenes) {
            // Reset for every scene; the callbacks set it while the main looper is idled on this
            // same thread.
            var answered = false
            scene.callback(object : IOCRSceneCallback {
                override fun onResult(result: OCRAnalysisResult?) {
                    result?.words?.forEach { println("$name: ${it.word} confidence=${it.confidence} provider=${it.provider} language=${it.language}") }
                    answered = true
                }

                override fun onError(session: Int, msg: String) {
                    println("$name: error $msg")
                    answered = true
                }
            })
            scene.analysisImage(OCRBody().apply {
                path = System.getProperty("picture")
                // The language property defaults to en; a value matching no LanguageState makes
                // first throw NoSuchElementException before any request is sent.
                languageState = LanguageState.values().first { it.language == System.getProperty("language", "en") }
                configs = listOf(2, 10).map { SceneConfig().apply { provider = it } }
            })
            val deadline = System.currentTimeMillis() + 60_000
            while (!answered && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }
}
