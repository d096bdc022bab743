package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serialized under lowercase tags rather than Kotlin's default name mapping. */
@Serializable
enum class AskSurface {
    /**
     * Renaming these constants leaves the serialized tags unchanged.
     */
    @SerialName("app")
    APP,

    @SerialName("console")
    CONSOLE,
}
