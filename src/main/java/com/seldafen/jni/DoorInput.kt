package com.seldafen.jni

// Builds the daemon's tagged input and config JSON.
object DoorInput {
    const val TUNNEL = "tunnel"
    const val MESH = "mesh"
    const val SESSION = "session"

    // Tag one sectioned input JSON object with its section:
    // {fields…} becomes {"s": <section>, fields…}.
    fun section(section: String, legacyJson: String): String {
        require(legacyJson.startsWith("{")) { "a door input is a JSON object" }
        // Whitespace is skipped only to test for an empty object; the appended text keeps it.
        val rest = legacyJson.substring(1).trimStart()
        return buildString {
            append("{\"s\":\"").append(section).append('"')
            // An empty object takes no comma: section("tunnel", "{}") gives {"s":"tunnel"}.
            if (!rest.startsWith("}")) append(',')
            append(legacyJson.substring(1))
        }
    }

    // Assemble the daemon's config from optional sections; absent ones are
    // left out.
    fun config(tunnelJson: String?, meshJson: String?, sessionJson: String? = null) =
        buildString {
            append('{')
            // Null sections are dropped before joining, so config(null, null) yields {}.
            append(listOfNotNull(
                tunnelJson?.let { "\"tunnel\":$it" },
                meshJson?.let { "\"mesh\":$it" },
                sessionJson?.let { "\"session\":$it" },
            ).joinToString(","))
            append('}')
        }
}
