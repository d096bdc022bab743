package com.seldafen.app.mesh

/**
 * A minted invite: a [secret] and a [code], each with its own expiry, under one
 * [grantId].
 */
data class Invite(
    val grantId: String,
    val secret: String,
    val code: String,
    val secretExp: Long,
    val codeExp: Long,
)
