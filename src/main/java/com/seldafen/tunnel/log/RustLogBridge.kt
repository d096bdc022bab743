package com.seldafen.tunnel.log

import com.seldafen.jni.FvpnLog

import timber.log.Timber

/**
 * Forwards Rust log lines to Timber under [TAG].
 */
object RustLogBridge {
    /** Timber tag for lines that come from Rust. */
    const val TAG = "rust"

    /** Registers the Timber sink for the Rust log layer. */
    fun install() {
        // Lines then reach every planted tree; FvpnLogTree maps the priority back to a Rust level
        // for the ring.
        FvpnLog.install { level, message ->
            Timber.tag(TAG).log(rustLevelToAndroidPriority(level), message)
        }
    }
}
