/*
 * Serializable set of purchase modes, each encoded under the snake_case string given in its
 * SerialName.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AskPurchaseMode {
    @SerialName("iap") IAP,
    @SerialName("play") PLAY,
    @SerialName("web") WEB,
    @SerialName("iap_plus_web_link") IAP_PLUS_WEB_LINK,
    @SerialName("desktop_checkout") DESKTOP_CHECKOUT,
}
