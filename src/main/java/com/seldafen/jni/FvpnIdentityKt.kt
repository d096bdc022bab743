@file:JvmName("FvpnIdentityKt")

package com.seldafen.jni

/**
 * Map a native verify status to a boolean: 0 is valid, -6 is invalid, and
 * any other status throws [FvpnNativeException].
 */
fun verified(rc: Int, call: String): Boolean = when (rc) {
    // Only 0 and -6 give booleans; positive statuses also throw.
    0 -> true
    -6 -> false
    else -> throw FvpnNativeException(rc, call)
}
