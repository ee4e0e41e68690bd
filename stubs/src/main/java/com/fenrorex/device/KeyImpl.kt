// Stand-in for the maker's device library: there is no device here, so there is no device key.
package com.fenrorex.device

object KeyImpl {
    fun getPaddleKey(): String? = null
}
