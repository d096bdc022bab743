package com.seldafen.app.registry

/**
 * A nickname check: whether it is [ok], the cleaned [name] and the [reason] it was refused.
 */
data class NicknameCheck(val ok: Boolean, val name: String?, val reason: String?)
