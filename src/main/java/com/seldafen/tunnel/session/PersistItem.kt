package com.seldafen.tunnel.session

/**
 * What the persistence layer durably records.
 */
sealed interface PersistItem {
    /** The synchronously retained record. */
    data class Record(val bytes: String) : PersistItem

    /** The memory blob. */
    data class Memory(val blob: String) : PersistItem

    /** The improve blob. */
    data class Improve(val blob: String) : PersistItem
}
