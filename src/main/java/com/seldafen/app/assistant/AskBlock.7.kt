package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

// Assistant answer blocks, told apart by the "type" field in JSON.
// Facts and Locations each carry their own data plus a fallback text.
@Serializable
@JsonClassDiscriminator("type")
sealed class AskBlock {
    /**
     * Every block kind must supply fallback text, including any added later.
     */
    abstract val fallback: String

    /**
     * The SerialName is the "type" value in JSON, so renaming it breaks decoding of payloads that
     * use the old name.
     */
    @Serializable
    @SerialName("facts")
    data class Facts(val keys: List<String>, override val fallback: String) : AskBlock()

    @Serializable
    @SerialName("locations")
    data class Locations(
        val items: List<AskLocationItem>,
        val purpose: AskLocationsPurpose,
        override val fallback: String,
    ) : AskBlock()
}
