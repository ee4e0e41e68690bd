// Stand-in for the three web services that the modules call and that can't be reached from here:
// iFlytek's OCR web API (printed text and handwriting), Microsoft's image analysis and Ali's image
// tagging. One HTTPS server on loopback answers all of them, computed from each request; a small
// CONNECT proxy pipes to it, so a JVM started with https.proxyHost/https.proxyPort pointing at the
// proxy, and trusting the certificate made at start, reaches it under the services' own URLs.
// Text is read by Debian's tesseract; tags name the colours that cover most of the picture.
package com.fenrorex.standin

import com.alibaba.fastjson.JSON
import com.fenrorex.hutool.crypto.digest.DigestUtil
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.Properties
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * Starts the stand-in with the iFlytek appid and apikey it accepts, the Microsoft and Ali
 * credentials of 002_scene's config file, its certificate kept in [dir] (standin.p12, password
 * changeit), and its proxy on [proxyPort] (0 picks a free port).
 */
class StandInServices(
    private val appid: String,
    private val apikey: String,
    sceneConfig: File,
    dir: File,
    proxyPort: Int,
) : Closeable {
    private val config = Properties().apply { sceneConfig.inputStream().use { load(it) } }
    private val sslContext = SSLContext.getInstance("TLS")
    private val server: HttpsServer
    private val proxy = ServerSocket(proxyPort, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = proxy.localPort

    init {
        val msApi = URL(config.getProperty("microsoftApi"))
        val aliApi = URL(config.getProperty("aliTagApi"))
        val store = File(dir.apply { mkdirs() }, "standin.p12").apply { delete() }
        val hosts = listOf(IFLYTEK_HOST, msApi.host, aliApi.host).joinToString(",") { "dns:$it" }
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "standin",
            "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=stand-in", "-ext", "SAN=$hosts",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).inheritIO().start()
        check(keytool.waitFor() == 0) { "keytool failed" }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, PASSWORD.toCharArray()) }.keyManagers
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keys) }.trustManagers
        sslContext.init(keyManagers, trustManagers, null)

        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(sslContext)
        server.createContext("/v1/service/v1/ocr/recognize_document") { answer(it) { iflytek(it, false) } }
        server.createContext("/v1/service/v1/ocr/handwriting") { answer(it) { iflytek(it, true) } }
        server.createContext(msApi.path) { answer(it) { microsoft(it) } }
        server.createContext(aliApi.path) { answer(it) { ali(it) } }
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
        thread(isDaemon = true) {
            while (!proxy.isClosed) {
                val client = try { proxy.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { tunnel(client) }
            }
        }
    }

    /** Points this JVM at the stand-in: its proxy for HTTPS, and trust in its certificate. */
    fun useFromThisJvm() {
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", port.toString())
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
    }

    override fun close() {
        proxy.close()
        server.stop(0)
    }

    /** Answers CONNECT by piping the connection to the HTTPS server, whatever host was asked. */
    private fun tunnel(client: Socket) {
        client.use { handOn(it) }
    }

    private fun handOn(client: Socket) {
        val input = client.getInputStream()
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return)
        if (!head.startsWith("CONNECT ")) {
            client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".toByteArray())
            return
        }
        Socket(InetAddress.getLoopbackAddress(), server.address.port).use { upstream ->
            client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
            val back = thread(isDaemon = true) { pipe(upstream.getInputStream(), client) }
            pipe(input, upstream)
            back.join()
        }
    }

    private fun pipe(from: InputStream, to: Socket) {
        try {
            from.transferTo(to.getOutputStream())
            to.shutdownOutput()
        } catch (e: IOException) {
            // The other side closed.
        }
    }

    private fun answer(exchange: HttpExchange, handler: () -> Pair<Int, Any>) = exchange.use {
        val (status, reply) = try {
            handler()
        } catch (e: Exception) {
            500 to mapOf("error" to e.toString())
        }
        val bytes = JSON.toJSONString(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Checks the appid and checksum, reads the form's image with tesseract and answers in the API's shape. */
    private fun iflytek(exchange: HttpExchange, handwriting: Boolean): Pair<Int, Any> {
        val headers = exchange.requestHeaders
        val sid = "stand-in-" + UUID.randomUUID()
        val checkSum = DigestUtil.md5Hex(apikey + headers.getFirst("X-CurTime") + headers.getFirst("X-Param"))
        if (headers.getFirst("X-Appid") != appid || headers.getFirst("X-CheckSum") != checkSum) {
            return 200 to mapOf("code" to "10105", "desc" to "illegal access", "sid" to sid)
        }
        val image = String(exchange.requestBody.readBytes()).split("&")
            .map { it.split("=", limit = 2) }.firstOrNull { it[0] == "image" && it.size == 2 }?.get(1)
        val bytes = Base64.getDecoder().decode(URLDecoder.decode(image ?: "", "UTF-8"))
        if (bytes.isEmpty()) return 200 to mapOf("code" to "10106", "desc" to "invalid parameter: image", "sid" to sid)
        val lines = tesseract(bytes)
        val data = if (handwriting) {
            mapOf("block" to listOf(mapOf("type" to "text", "line" to lines.map { words ->
                val (left, top, right, bottom) = bounds(words)
                mapOf(
                    "confidence" to words.map { it.confidence }.average(),
                    "location" to mapOf("top_left" to mapOf("x" to left, "y" to top), "right_bottom" to mapOf("x" to right, "y" to bottom)),
                    "word" to words.map { mapOf("content" to it.text) },
                )
            })))
        } else {
            mapOf("error_code" to 0, "error_msg" to "", "document" to mapOf("rotate_angle" to 0, "blocks" to listOf(mapOf("type" to 1, "lines" to lines.map { words ->
                val (left, top, right, bottom) = bounds(words)
                mapOf(
                    "text" to words.joinToString(" ") { it.text },
                    "score" to words.map { it.confidence }.average(),
                    "position" to position(left, top, right - left, bottom - top),
                    // tesseract boxes words only, so each word's box is shared out among its characters.
                    "characters" to words.flatMap { word ->
                        val width = word.width / word.text.length
                        word.text.mapIndexed { i, c ->
                            mapOf("text" to c.toString(), "score" to word.confidence, "position" to position(word.left + i * width, word.top, width, word.height))
                        }
                    },
                )
            }))))
        }
        return 200 to mapOf("code" to "0", "desc" to "success", "sid" to sid, "data" to data)
    }

    private class Word(val text: String, val confidence: Double, val left: Int, val top: Int, val width: Int, val height: Int)

    /** The picture's lines of words, in reading order, from tesseract's TSV output. */
    private fun tesseract(image: ByteArray): List<List<Word>> {
        val process = ProcessBuilder("tesseract", "stdin", "stdout", "tsv").redirectError(ProcessBuilder.Redirect.DISCARD).start()
        process.outputStream.use { it.write(image) }
        val rows = process.inputStream.bufferedReader().readLines().drop(1).map { it.split("\t") }
        check(process.waitFor() == 0) { "tesseract failed" }
        // Word rows are level 5; block, paragraph and line numbers group them into lines.
        return rows.filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
            .groupBy { it.subList(2, 5) }.values
            .map { line -> line.map { Word(it[11], it[10].toDouble() / 100, it[6].toInt(), it[7].toInt(), it[8].toInt(), it[9].toInt()) } }
    }

    private fun bounds(words: List<Word>) =
        listOf(words.minOf { it.left }, words.minOf { it.top }, words.maxOf { it.left + it.width }, words.maxOf { it.top + it.height })

    private fun position(left: Int, top: Int, width: Int, height: Int) =
        mapOf("bounding_box" to mapOf("left" to left, "top" to top, "width" to width, "height" to height))

    /** Checks the key header; the body is the picture or JSON naming its URL. */
    private fun microsoft(exchange: HttpExchange): Pair<Int, Any> {
        if (exchange.requestHeaders.getFirst(config.getProperty("microsoftKeyName")) != config.getProperty("microsoftKeyValue")) {
            return 401 to mapOf("error" to mapOf("code" to "401", "message" to "Access denied due to invalid subscription key."))
        }
        // Only language=zh gives Chinese names and every other value gives English, whereas
        // Microsoft's service names tags in each language it supports.
        val chinese = exchange.requestURI.query.orEmpty().split("&").contains("language=zh")
        val body = exchange.requestBody.readBytes()
        val json = exchange.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/json")
        // A JSON body's URL is fetched from this JVM, so a loopback address works here, which
        // Microsoft's service, fetching from its own servers, cannot reach.
        val picture = ImageIO.read(ByteArrayInputStream(if (json) URL(JSON.parseObject(String(body)).getString("url")).readBytes() else body))
            ?: return 400 to mapOf("error" to mapOf("code" to "InvalidImageFormat", "message" to "Input data is not a valid image."))
        return 200 to mapOf(
            "requestId" to UUID.randomUUID().toString(),
            "metadata" to mapOf("width" to picture.width, "height" to picture.height),
            "tags" to colours(picture).map { (colour, share) -> mapOf("name" to if (chinese) colour.chinese else colour.english, "confidence" to share) },
        )
    }

    /** Checks the Dataplus signature; the body carries the picture as Base64 (type 1) or its URL (type 0). */
    private fun ali(exchange: HttpExchange): Pair<Int, Any> {
        val headers = exchange.requestHeaders
        val body = exchange.requestBody.readBytes()
        val encoder = Base64.getEncoder()
        val toSign = listOf(
            exchange.requestMethod, headers.getFirst("Accept"), encoder.encodeToString(MessageDigest.getInstance("MD5").digest(body)),
            headers.getFirst("Content-Type"), headers.getFirst("Date"), exchange.requestURI.path,
        ).joinToString("\n")
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(config.getProperty("aliAKSecret").toByteArray(), "HmacSHA1")) }
        val authorization = "Dataplus ${config.getProperty("aliAKId")}:" + encoder.encodeToString(mac.doFinal(toSign.toByteArray()))
        if (headers.getFirst("Authorization") != authorization) {
            return 400 to mapOf("errno" to 4003, "err_msg" to "authorization failed")
        }
        val request = JSON.parseObject(String(body))
        // As with Microsoft, an image_url is fetched from this JVM, so a loopback URL works here,
        // unlike Ali's service, which fetches from its own servers.
        val bytes = if (request.getIntValue("type") == 1) Base64.getDecoder().decode(request.getString("content"))
            else URL(request.getString("image_url")).readBytes()
        val picture = ImageIO.read(ByteArrayInputStream(bytes)) ?: return 400 to mapOf("errno" to 4002, "err_msg" to "invalid image")
        return 200 to mapOf(
            "errno" to 0,
            "request_id" to UUID.randomUUID().toString(),
            "tags" to colours(picture).map { (colour, share) -> mapOf("value" to colour.chinese, "confidence" to share * 100) },
        )
    }

    private enum class Colour(val english: String, val chinese: String) {
        BLACK("black", "黑色"), WHITE("white", "白色"), GRAY("gray", "灰色"), RED("red", "红色"), ORANGE("orange", "橙色"),
        YELLOW("yellow", "黄色"), GREEN("green", "绿色"), BLUE("blue", "蓝色"), PURPLE("purple", "紫色"),
    }

    /** Names a pixel's colour from its brightness, saturation and hue. */
    private fun colourOf(rgb: Int): Colour {
        val (hue, saturation, brightness) = Color.RGBtoHSB(rgb shr 16 and 0xff, rgb shr 8 and 0xff, rgb and 0xff, null)
        val degrees = hue * 360
        return when {
            brightness < 0.2f -> Colour.BLACK
            saturation < 0.2f -> if (brightness > 0.85f) Colour.WHITE else Colour.GRAY
            degrees < 15 || degrees >= 330 -> Colour.RED
            degrees < 45 -> Colour.ORANGE
            degrees < 70 -> Colour.YELLOW
            degrees < 165 -> Colour.GREEN
            degrees < 260 -> Colour.BLUE
            else -> Colour.PURPLE
        }
    }

    /** The colours that cover at least a twentieth of the picture, largest first, with their shares. */
    private fun colours(picture: BufferedImage): List<Pair<Colour, Double>> {
        val counts = IntArray(Colour.values().size)
        val step = maxOf(1, maxOf(picture.width, picture.height) / 200)
        for (y in 0 until picture.height step step) for (x in 0 until picture.width step step) {
            counts[colourOf(picture.getRGB(x, y)).ordinal]++
        }
        val total = counts.sum().toDouble()
        return counts.withIndex().filter { it.value >= total / 20 }.sortedByDescending { it.value }
            .map { Colour.values()[it.index] to Math.round(it.value / total * 1000) / 1000.0 }
    }

    companion object {
        const val IFLYTEK_HOST = "webapi.xfyun.cn"
        const val PASSWORD = "changeit"

        /** Arguments: iFlytek appid, apikey, then optionally the proxy port (18443) and the scene config file. */
        @JvmStatic
        fun main(args: Array<String>) {
            if (args.size < 2) {
                System.err.println("usage: StandInServices <iflytek appid> <iflytek apikey> [proxy port] [scene config]")
                exitProcess(2)
            }
            val dir = File("stubs/target/standin")
            val services = StandInServices(
                args[0], args[1], File(args.getOrElse(3) { "002_scene/src/main/assets/ocr_scene_config.properties" }),
                dir, args.getOrElse(2) { "18443" }.toInt(),
            )
            println("Stand-in services on 127.0.0.1:${services.port}. Point a JVM at them with")
            println("  -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=${services.port} " +
                "-Djavax.net.ssl.trustStore=${File(dir, "standin.p12").absolutePath} -Djavax.net.ssl.trustStorePassword=$PASSWORD")
            Thread.currentThread().join()
        }
    }
}
