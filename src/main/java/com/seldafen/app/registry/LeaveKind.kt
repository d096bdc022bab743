package com.seldafen.app.registry

/**
 * How the user leaves: signing out or deleting the account.
 *
 * @property word the kind's wire word.
 */
enum class LeaveKind(val word: String) {
    /**
     * Renaming these constants leaves the wire words in parentheses unchanged.
     */
    SIGN_OUT("signout"),
    DELETE("delete"),
}
