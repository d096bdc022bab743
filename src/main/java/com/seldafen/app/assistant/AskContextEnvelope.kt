package com.seldafen.app.assistant

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The `context` object of an Ask request. `v` is always written; null
 * optional fields are omitted from the wire body.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class AskContextEnvelope(
    @EncodeDefault val v: Int = 1,
    val entry: String,
    val form: String,
    @SerialName("core_version") val coreVersion: String? = null,
    val channel: String,
    val conn: AskConn? = null,
    val settings: AskContextSettings? = null,
    val page: AskContextPage? = null,
)
