// Replacement for the maker's universal library: the recognizer interface and its callback.
package com.fenrorex.universal.ocr

import com.fenrorex.universal.entity.ocr.OCRRequest
import com.fenrorex.universal.entity.ocr.OCRRespond

interface IOCRRecognizer {
    fun callback(callback: IOCRCallback?)

    fun cancle(session: Int)

    fun recognize(body: OCRRequest)
}

interface IOCRCallback {
    fun onResult(respond: OCRRespond?)

    fun onError(session: Int, code: Int)
}
