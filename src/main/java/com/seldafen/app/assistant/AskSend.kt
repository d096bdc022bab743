/*
 * Holds a send's path, body and notBefore value together as one value.
 */
package com.seldafen.app.assistant

data class AskSend(
    val path: String,
    val body: String,
    val notBefore: Long,
)
