package com.seldafen.app.account

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.CreateCredentialException

/**
 * Saves the new account number as a password through Credential Manager and stores the
 * classified outcome in [saveError].
 */
internal suspend fun saveAccountPassword(activityContext: Context, credentialLabel: String, number: String, saveError: MutableState<String?>) {
    // Only CreateCredentialException is caught; any other exception propagates and leaves
    // saveError unchanged.
    val failure = try {
        CredentialManager.create(activityContext).createCredential(
            activityContext,
            CreatePasswordRequest(id = credentialLabel, password = number)
        )
        null
    } catch (error: CreateCredentialException) {
        error
    }
    // A null failure means the credential was saved.
    saveError.value = CreateAccountPasswordSave.outcome(failure)
}
