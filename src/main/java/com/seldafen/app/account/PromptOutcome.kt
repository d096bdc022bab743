/*
 * Prompt result with two values; failure and cancellation share one.
 */
package com.seldafen.app.account

enum class PromptOutcome {
    SUCCEEDED,
    FAILED_OR_CANCELLED,
}
