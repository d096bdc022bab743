package com.seldafen.app.assistant

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Renders the assistant's summary (allow-listed keys with validated token
 * values, actions capped at [MAX_ACTIONS]) into a short, deterministic body
 * block that prefills the support email. Only values matching [TOKEN] are
 * used, so no free text reaches the email.
 */
object AskEmailSummary {
    val KEYS = listOf("platform", "app_minor", "last_code", "verdict", "intent", "lang")
    const val MAX_ACTIONS = 8
    // Maximum length of the percent-encoded body block.
    const val BODY_CAP = 1_800
    private const val INTRO =
        "Details the assistant collected (you can edit or delete them before sending):"
    private val TOKEN = Regex("^[a-z0-9_.:+-]{1,48}$") // allowed value alphabet

    private fun token(e: JsonElement?): String? {
        // Only JSON strings count; a number such as 42 is rejected.
        val s = (e as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
        return if (s != null && TOKEN.matches(s)) s else null
    }

    /** Validate a raw `ask_email_support.summary` JsonElement → bounded data. */
    fun decode(raw: JsonElement?): AskEmailSummaryData? {
        val o = raw as? JsonObject ?: return null
        // Output follows KEYS order; missing or invalid values are skipped.
        val values = KEYS.mapNotNull { k -> token(o[k])?.let { k to it } }
        val actions =
            ((o["actions"] as? JsonArray) ?: emptyList())
                .take(MAX_ACTIONS)
                .mapNotNull { e ->
                    val a = e as? JsonObject ?: return@mapNotNull null
                    val kind = token(a["kind"]) ?: return@mapNotNull null
                    val outcome = token(a["outcome"]) ?: return@mapNotNull null
                    AskSummaryAction(kind, outcome)
                }
        return if (values.isEmpty() && actions.isEmpty()) null else AskEmailSummaryData(values, actions)
    }

    private fun render(lines: List<String>, tried: List<String>): String {
        val all = if (tried.isEmpty()) lines else lines + ("tried: " + tried.joinToString(", "))
        return "\r\n\r\n---\r\n" + (listOf(INTRO) + all).joinToString("\r\n")
    }

    /**
     * Percent-encodes the UTF-8 bytes of [s], leaving ASCII letters, digits
     * and `-_.!~*'()` unescaped; a space becomes `%20`.
     */
    fun encodeComponent(s: String): String =
        buildString {
            for (b in s.toByteArray(Charsets.UTF_8)) {
                // Byte is signed, so masking turns e.g. -61 into 195, formatted as C3.
                val c = b.toInt() and 0xFF
                // Bytes 128–255 map to chars outside the allowed ranges, so they are always
                // escaped.
                val ch = c.toChar()
                if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' ||
                    "-_.!~*'()".indexOf(ch) >= 0
                ) {
                    append(ch)
                } else {
                    append('%')
                    append("%02X".format(c))
                }
            }
        }

    /**
     * The full body block (starting with a blank line and a `---` separator),
     * or null if nothing validated. While the percent-encoded form is longer
     * than [cap], drops actions from the end first, then values.
     */
    fun body(raw: JsonElement?, cap: Int = BODY_CAP): String? {
        val d = decode(raw) ?: return null
        val lines = d.values.map { "${it.first}: ${it.second}" }.toMutableList()
        val actions = d.actions.map { "${it.kind}=${it.outcome}" }.toMutableList()
        // Each pass re-encodes the whole block, intro included, because every UTF-8 byte outside
        // the safe set costs three characters, as do the CRLF breaks.
        while (encodeComponent(render(lines, actions)).length > cap) {
            when {
                actions.isNotEmpty() -> {
                    actions.removeAt(actions.lastIndex)
                }

                lines.isNotEmpty() -> {
                    lines.removeAt(lines.lastIndex)
                }

                else -> {
                    // Reached only when the intro and separator alone exceed cap; the check below
                    // then yields null.
                    break
                }
            }
        }
        // If trimming removed everything, no intro-only block is returned.
        if (lines.isEmpty() && actions.isEmpty()) return null
        // The cap is measured on the encoded form, but this text is returned unencoded.
        return render(lines, actions)
    }
}
