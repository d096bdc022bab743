package com.seldafen.app.assistant

import kotlinx.serialization.Serializable

/**
 * Parameters for opening a help article by its slug.
 */
@Serializable
data class AskOpenHelpParams(val slug: String)
