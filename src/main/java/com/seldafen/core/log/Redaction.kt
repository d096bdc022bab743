package com.seldafen.core.log

/**
 * Decides what an event may carry. Fields pass only through an [install]ed [Scrubber];
 * without one, every field is dropped.
 */
object Redaction {
    /** Marker stored in place of a field that is not permitted. */
    const val DROPPED: String = "<dropped>"

    /** The installed scrubber; null until [install] is called. */
    @Volatile private var scrubber: Scrubber? = null

    /**
     * Passing null uninstalls the scrubber, and every later event then carries no fields.
     */
    fun install(scrubber: Scrubber?) {
        Redaction.scrubber = scrubber
    }

    /** Filters event fields for the event with the given id. */
    interface Scrubber {
        fun scrub(event: String, fields: Map<String, String>): Map<String, String>
    }

    /**
     * Reduce [fields] to what the installed scrubber permits for [kind]. Returns an
     * empty map when there are no fields, no scrubber, or the scrubber throws.
     */
    fun scrub(kind: EventKind, fields: Map<String, String>): Map<String, String> {
        if (fields.isEmpty()) return emptyMap()
        // The volatile field is read once, so a concurrent install cannot swap the scrubber
        // partway through this call.
        val fn = scrubber ?: return emptyMap()
        return try {
            fn.scrub(kind.id, fields)
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Coarsen a count/byte value to a power-of-two bucket: never echoes an exact figure.
     */
    fun bucketPowerOfTwo(value: Long): Long =
        if (value <= 0L) 0L else java.lang.Long.highestOneBit(value)

}
