package com.seldafen.app.paywall

/** An action offered by a [RestoreUi.Outcome]. */
enum class RestoreAction { DONE, TRY_AGAIN, SIGN_IN, CONTACT_SUPPORT }
