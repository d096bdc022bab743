@file:JvmName("FvpnKt")

package com.seldafen.jni

/** Map a clean 0 to success, and every non-zero code to a typed [FvpnNativeException]. */
fun checkOk(rc: Int, call: String) = if (rc == 0) Unit else throw FvpnNativeException(rc, call)

// Read a value whose size varies: call [native] with a buffer of [initial] bytes; a negative
// result whose magnitude exceeds [initial] is the needed size, so allocate that and re-read
// once. A result still negative throws FvpnNativeException.
inline fun readVariable(initial: Int, call: String, native: (ByteArray) -> Int): ByteArray {
    var buf = ByteArray(initial)
    var n = native(buf)
    // Example: initial 64, native returns -128, so the read is repeated into 128 bytes; -8 has
    // magnitude at most 64 and throws as a status.
    if (n < 0 && -n > initial) { buf = ByteArray(-n); n = native(buf) }
    if (n < 0) throw FvpnNativeException(n, call)
    // Only the reported written prefix is returned.
    return buf.copyOf(n)
}
