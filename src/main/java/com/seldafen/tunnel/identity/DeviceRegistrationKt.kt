@file:JvmName("DeviceRegistrationKt")

package com.seldafen.tunnel.identity

/** `POST /v1/device/register` path. */
const val REGISTER_PATH = "/v1/device/register"

/**
 * JSON registration body with the machine's public key and platform; the direct edition
 * also declares that there is no store.
 */
fun registerBody(key: MachineKey, platform: String, edition: String = "direct"): ByteArray {
    // The leading comma appends this after platform. Any edition other than "direct" omits store
    // entirely.
    val store = if (edition == "direct") ",\"store\":\"none\"" else ""
    return ("{\"mk_pub\":\"${key.publicKey.toHex()}\",\"platform\":\"$platform\"$store}")
        .toByteArray(Charsets.UTF_8)
}
