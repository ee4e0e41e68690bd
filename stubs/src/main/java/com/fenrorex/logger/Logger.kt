// Replacement for the maker's logger: writes each message with its level to standard output.
package com.fenrorex.logger

object Logger {
    @JvmStatic fun i(msg: String) = println("I $msg")

    @JvmStatic fun d(msg: String) = println("D $msg")

    @JvmStatic fun w(msg: String) = println("W $msg")

    @JvmStatic fun e(msg: String) = println("E $msg")
}
