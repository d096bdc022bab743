/*
 * Enumerates check outcomes; kotlinx.serialization maps each to its lowercase @SerialName, and
 * decoding an unlisted string fails.
 */
package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AskCheckResult {
    @SerialName("ok") OK,
    @SerialName("warn") WARN,
    @SerialName("fail") FAIL,
    @SerialName("skip") SKIP,
}
