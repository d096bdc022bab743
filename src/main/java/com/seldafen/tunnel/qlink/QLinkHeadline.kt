package com.seldafen.tunnel.qlink

import com.seldafen.core.state.Caption
import com.seldafen.core.state.Headline
import com.seldafen.core.state.ProofPhase
import com.seldafen.core.state.ProofView
import com.seldafen.core.state.Truth
import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Parses the headline truth out of a QLink snapshot. Returns null when the
// snapshot has no "proof" object, or when a required field is missing or
// names an unknown enum constant.
fun parseHeadline(obj: JsonObject): Truth? {
    // Also returns null when "proof" is present but is not a JSON object, since jsonObject throws.
    val proof = runCatching { obj.getValue("proof").jsonObject }.getOrNull()
        ?: return null
    // Any exception in here, including an object or array where a primitive is expected, yields
    // null rather than a partial Truth.
    return runCatching {
        // Wire words must already be lower case; a capitalised word never matches. error() only
        // throws so that getOrNull returns null.
        val headline = enumOf<Headline>(obj.getValue("headline").jsonPrimitive.content) ?: error("headline")
        val caption = enumOf<Caption>(obj.getValue("caption").jsonPrimitive.content) ?: error("caption")

        // Absent, null or non-numeric optional fields fall back to 0 or false, but evidenceAgeMs
        // stays null.
        val view = ProofView(
            phase = enumOf<ProofPhase>(proof.getValue("phase").jsonPrimitive.content) ?: error("phase"),
            answered = proof["answered"]?.jsonPrimitive?.intOrNull ?: 0,
            sent = proof["sent"]?.jsonPrimitive?.intOrNull ?: 0,
            evidenceAgeMs = proof["evidence_age_ms"]?.jsonPrimitive?.intOrNull,
            backup = proof["backup"]?.jsonPrimitive?.booleanOrNull ?: false,
            slow = proof["slow"]?.jsonPrimitive?.booleanOrNull ?: false,
        )

        Truth(
            headline = headline,
            caption = caption,
            proof = view,
            told = obj["told"]?.jsonPrimitive?.contentOrNull,
            moved = obj["moved"]?.jsonPrimitive?.booleanOrNull ?: false,
            offerSwitch = obj["offer_switch"]?.jsonPrimitive?.booleanOrNull ?: false,
        )
    }.getOrNull()
}

// Finds the enum constant whose lower-cased name equals the wire word; null if none matches.
private inline fun <reified E : Enum<E>> enumOf(word: String): E? =
    enumValues<E>().firstOrNull { it.name.lowercase(Locale.ROOT) == word }
