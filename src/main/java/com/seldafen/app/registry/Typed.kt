package com.seldafen.app.registry

/** Typed text and whether it is valid. */
data class Typed(val text: String, val valid: Boolean)
