/*
 * Serializable record of the client's surface, platform, app and OS versions, locale, supported
 * actions and optional capabilities.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The storefront and caps properties default to null, so decoded input may omit them.
 */
@Serializable
data class AskClientInfo(
    val surface: AskSurface,
    val platform: AskPlatform,
    @SerialName("app_version") val appVersion: String,
    @SerialName("os_version") val osVersion: String,
    val locale: String,
    val storefront: String? = null,
    val genui: Int,
    val actions: List<AskActionKind>,
    val caps: AskCaps? = null,
)
