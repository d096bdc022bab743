package com.seldafen.jni

/**
 * A native call that failed. The message carries the call name and the
 * returned code.
 */
class FvpnNativeException(
    val code: Int,
    val call: String,
) : RuntimeException("$call returned $code")
