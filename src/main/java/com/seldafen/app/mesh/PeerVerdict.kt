package com.seldafen.app.mesh

/**
 * Per-exit connection verdict, keyed by its wire word.
 */
enum class PeerVerdict(val wire: String, val ready: Boolean) {
    /**
     * Matching is exact and case-sensitive, so "Direct" reads as UNKNOWN.
     */
    DIRECT("direct", true),
    RELAYED("relayed", true),
    CONNECTING("connecting", false),
    NO_ANSWER("unreachable.no_answer", false),
    NO_RELAY("unreachable.no_relay", false),
    SELF_OFFLINE("unreachable.self_offline", false),
    OFFLINE("offline", false),
    UNKNOWN("unknown", false);

    companion object {
        /**
         * Null stays null; an unrecognised word reads as UNKNOWN, so junk never
         * becomes positive evidence.
         */
        fun fromWire(word: String?): PeerVerdict? {
            if (word == null) return null
            // Wire words are unique, so the order of entries never changes the result.
            return entries.find { it.wire == word } ?: UNKNOWN
        }
    }
}
