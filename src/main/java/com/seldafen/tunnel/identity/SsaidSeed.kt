package com.seldafen.tunnel.identity

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

/**
 * A 32-byte machine-key seed derived from the app-scoped SSAID (`Settings.Secure.ANDROID_ID`),
 * so that a key lost with the Keystore seal comes back the same on this device; null when the
 * SSAID cannot be read.
 */
@SuppressLint("HardwareIds")
internal fun ssaidDerivedSeed(context: Context): ByteArray? {
    val ssaid = runCatching {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }.getOrNull()
    if (ssaid.isNullOrEmpty()) return null
    return MessageDigest.getInstance("SHA-256")
        .digest("com.seldafen.tunnel.identity.mk_seed:$ssaid".toByteArray(Charsets.UTF_8))
}
