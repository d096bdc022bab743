package com.seldafen.app.tv

/**
 * Default per-item value for the locations list: `null` for every item.
 */
private object NullItemKeyC : (Any?) -> Nothing? {
    /**
     * Returns null for every input, including null, so no item gets a distinct value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
