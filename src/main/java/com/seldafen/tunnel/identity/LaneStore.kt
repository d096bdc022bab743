package com.seldafen.tunnel.identity

interface LaneStore {
    fun load(nowSeconds: Long): String?
    fun save(blob: String, epoch: Int): Boolean
    // A change of epoch makes LaneS drop its in-memory state.
    fun epoch(): Int

    /**
     * Keeps nothing: the epoch never changes, load finds no blob and every save reports success.
     */
    object Memory : LaneStore {
        override fun epoch(): Int = 0
        override fun load(nowSeconds: Long): String? = null
        override fun save(blob: String, epoch: Int): Boolean = true
    }
}
