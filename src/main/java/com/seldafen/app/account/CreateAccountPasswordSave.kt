package com.seldafen.app.account

import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import com.seldafen.app.R
import com.seldafen.app.l10n.L10n

/** Maps the result of saving a newly created account's password to user-facing text. */
object CreateAccountPasswordSave {

    /**
     * Returns the error text to show, or `null` when there was no error or the user cancelled
     * the save.
     */
    fun outcome(error: CreateCredentialException?): String? = when (error) {
        // No error and a user cancellation both return null, so only other failures show the
        // generic save-error text.
        null -> null
        is CreateCredentialCancellationException -> null
        else -> L10n.str(R.string.account_createPasswordSave_error)
    }
}
