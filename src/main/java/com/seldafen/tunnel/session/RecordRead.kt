package com.seldafen.tunnel.session

/**
 * What a read of the retained record found.
 */
sealed interface RecordRead {
    /**
     * A fixed lowercase label naming which read outcome this is; every variant returns a constant.
     */
    val word: String

    /** The bytes the record holds. */
    data class Bytes(val text: String) : RecordRead {
        override val word: String get() = "bytes"
    }

    /** No record. */
    data object Absent : RecordRead {
        override val word: String get() = "absent"
    }

    /** The record could not be read. */
    data object Unreadable : RecordRead {
        override val word: String get() = "unreadable"
    }
}
