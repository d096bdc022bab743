package com.seldafen.app

/**
 * Second filter predicate that passes the flag through unchanged: `{ it }`.
 */
internal class SecondFlagPassThrough {
    /**
     * Identity on the flag: false emissions are dropped, true ones kept.
     */
    suspend operator fun invoke(value: Boolean): Boolean {
        if (value) {
            return true
        }
        return false
    }
}
