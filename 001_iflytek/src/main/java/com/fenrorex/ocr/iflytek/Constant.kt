/*
 * Supplies the printed and handwriting OCR endpoint URLs and the app id and API key used to sign
 * requests, taking each credential from config key 0 and otherwise decrypting an embedded
 * ciphertext with AES.
 */
package com.fenrorex.ocr.iflytek

import android.content.Context
import com.fenrorex.device.KeyImpl
import com.fenrorex.universal.secure.Security
import com.fenrorex.universal.utils.ConfigUtils

object Constant {
    const val URL_PRINT = "https://webapi.xfyun.cn/v1/service/v1/ocr/recognize_document"
    const val URL_HANDWRITE = "https://webapi.xfyun.cn/v1/service/v1/ocr/handwriting"

    private fun getPlaintext(text: String) : String {
        val key = KeyImpl.getPaddleKey()
        return Security.decryptAES(text, key)
    }

    fun getAppid(context: Context) : String {
        val key = ConfigUtils.getKey(context, 0)
        val id = key?.ocr?.appid
        // Only a null id selects the decrypted value; an empty string from config is returned as
        // is.
        return if (id != null) id else getPlaintext("Bj4bNSxKu3imZlna8Sx8/g==")
    }

    fun getApikey(context: Context) : String {
        val key = ConfigUtils.getKey(context, 0)
        val apiKey = key?.ocr?.key
        return if (apiKey != null) apiKey else getPlaintext("9WzY63OTlEhmZIYCo7oqKBLtOvzqYXkFMd9eZ2pOiu5CTy9wz9m457qKtnGfyJaR")
    }
}
