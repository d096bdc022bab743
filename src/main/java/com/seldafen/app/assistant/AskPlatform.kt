/*
 * Serializable set of client platforms, each encoded under the lowercase string given in its
 * SerialName.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AskPlatform {
    @SerialName("ios") IOS,
    @SerialName("ipados") IPADOS,
    @SerialName("macos") MACOS,
    @SerialName("android") ANDROID,
    @SerialName("windows") WINDOWS,
    @SerialName("linux") LINUX,
    @SerialName("web") WEB,
    @SerialName("cli") CLI,
}
