// Replacement for the maker's hutool copy: hands on to the JDK's Base64.
package com.fenrorex.hutool.core.codec

object Base64 {
    fun encode(bytes: ByteArray): String = java.util.Base64.getEncoder().encodeToString(bytes)
}
