package com.seldafen.app

/**
 * Filter predicate that passes the flag through unchanged: `{ it }`.
 */
internal class FirstFlagPassThrough {
    /**
     * Returns the value itself, so used as a filter only true emissions pass.
     */
    suspend operator fun invoke(value: Boolean): Boolean {
        if (value) {
            return true
        }
        return false
    }
}
