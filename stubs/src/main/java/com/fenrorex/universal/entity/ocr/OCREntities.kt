// Replacement for the maker's universal library: the plain OCR data holders that the recognizers fill.
package com.fenrorex.universal.entity.ocr

class OCRRequest {
    var session: Int = 0
    var imagePath: String? = null
    var imgData: ByteArray? = null
}

class OCRRespond {
    var session: Int = 0
    var langId: Int = 0
    var multiples: Int = 0
    var words: List<OCRItemText>? = null
    var regions: List<OCRRegion>? = null
    var textAngle: Int = 0
}

class OCRRegion {
    var langId: Int = 0
    var lines: List<OCRLine>? = null
    var text: String? = null
}

class OCRLine {
    var langId: Int = 0
    var text: String? = null
    var lineRect: OCRItemRect? = null
    var words: List<OCRWord>? = null
}

class OCRItemText {
    var confidence: Float = 0f
    var text: String? = null
    var boundingBox: OCRItemRect? = null
}

class OCRItemRect {
    var x: Int = 0
    var y: Int = 0
    var width: Int = 0
    var height: Int = 0
}

class OCRWord {
    var lineRect: OCRItemRect? = null
    var word: String? = null
}
