package com.seldafen.tunnel.session

/** The platform writes persistence goes through. */
interface PersistOs {
    /** Writes the retained record; returns whether it persisted. */
    fun writeRecord(bytes: String): Boolean

    /** Discards the retained record. */
    fun discardRecord()

    /** Persists the memory blob. */
    suspend fun putMemory(blob: String)

    /** Persists an improve blob. */
    suspend fun putImprove(blob: String)
}
