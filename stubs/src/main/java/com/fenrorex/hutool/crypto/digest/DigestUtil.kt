// Replacement for the maker's hutool copy: hands on to the JDK's MessageDigest.
package com.fenrorex.hutool.crypto.digest

import java.security.MessageDigest

object DigestUtil {
    /** Lower-case hex of the MD5 of the text's UTF-8 bytes. */
    fun md5Hex(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
