// Replacement for the maker's universal library: file helpers.
package com.fenrorex.universal.utils

import java.io.File

object FileUtils {
    /** The file's bytes, or an empty array when it can't be read. */
    fun fileToBytes(path: String): ByteArray = try {
        File(path).readBytes()
    } catch (e: Exception) {
        ByteArray(0)
    }
}
