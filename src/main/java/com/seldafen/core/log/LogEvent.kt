package com.seldafen.core.log

/**
 * The private constructor forces every instance through record, so fields are always the scrubbed
 * result.
 */
data class LogEvent private constructor(
    val kind: EventKind,
    val millis: Long,
    val fields: Map<String, String>,
) {
    /** `event key=value ...` with keys sorted, or just the event id when there are no fields. */
    fun render(): String {
        if (fields.isEmpty()) return kind.id
        // Sorted keys make the line stable regardless of map order, e.g. {b=2, a=1} on DNS_CHECK
        // renders "dns.check a=1 b=2".
        val kv = fields.toSortedMap().entries.joinToString(" ") { (k, v) -> "$k=$v" }
        return "${kind.id} $kv"
    }

    companion object {
        /**
         * Creates an event whose fields have passed through [Redaction.scrub]: only what
         * the installed scrubber returns is kept, and with no scrubber installed (or on
         * a scrubber failure) the event carries no fields at all.
         */
        fun record(kind: EventKind, millis: Long, fields: Map<String, String> = emptyMap()): LogEvent =
            LogEvent(kind, millis, Redaction.scrub(kind, fields))
    }
}
