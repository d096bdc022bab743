/*
 * Sealed set of stateless objects, so a when expression over them can be exhaustive with no else
 * branch.
 */
package com.seldafen.app.account

/**
 * States of the stale-plan check.
 */
sealed interface StaleVerify {
    data object Idle : StaleVerify
    data object Checking : StaleVerify

    data object Saved : StaleVerify

    data object Offline : StaleVerify

    data object Mismatch : StaleVerify
}
