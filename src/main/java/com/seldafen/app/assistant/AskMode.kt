package com.seldafen.app.assistant

import kotlinx.serialization.Serializable

/**
 * Mode the reply was rendered in.
 *
 * Wire encoding is the lowercase string (e.g. `"degraded"`), handled by
 * [AskModeSerializer]; unknown values fall back to [FULL].
 */
@Serializable(with = AskModeSerializer::class)
enum class AskMode { FULL, CANNED, DEGRADED }
