package com.seldafen.app.account

/**
 * Result of the destructive commit call.
 */
sealed interface DeleteCommit {
    /**
     * The only case, so a when over DeleteCommit needs one branch.
     */
    data object Done : DeleteCommit
}
