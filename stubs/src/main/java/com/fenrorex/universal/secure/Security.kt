// Stand-in for the maker's universal library: opening the embedded secrets is not possible here,
// so every call refuses.
package com.fenrorex.universal.secure

object Security {
    fun decryptAES(text: String, key: String?): String =
        throw UnsupportedOperationException("no decryption in this stand-in")
}
