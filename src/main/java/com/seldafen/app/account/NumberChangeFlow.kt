package com.seldafen.app.account

/**
 * States of changing the account's number.
 *
 * [Show] and [Prove] hold a number and keep it out of [toString].
 */
sealed interface NumberChangeFlow {
    data object Idle : NumberChangeFlow

    data object Preparing : NumberChangeFlow

    /** The new number; redacted from [toString]. */
    data class Show(val number: String) : NumberChangeFlow {
        /**
         * Overriding toString keeps the number out of logs and string templates, while equals and
         * hashCode still compare it.
         */
        override fun toString(): String = "Show(redacted)"
    }

    data object Checking : NumberChangeFlow

    data object DidntChange : NumberChangeFlow

    data object CouldntCheck : NumberChangeFlow

    data class Failed(val message: String, val canRetry: Boolean) : NumberChangeFlow

    data object LoadingDevices : NumberChangeFlow

    data object ReviewFailed : NumberChangeFlow

    /**
     * The device list under review. [removing] is the device currently being
     * removed; [removeError] is the last removal error.
     */
    data class Review(
        val devices: List<ReviewDevice>,
        val removing: String? = null,
        val removeError: String? = null,
    ) : NumberChangeFlow

    data object Committing : NumberChangeFlow

    /** The number is left out of [toString]. */
    data class Prove(val number: String, val mismatch: Boolean) : NumberChangeFlow {
        /**
         * Only mismatch is printed; the number still takes part in equals, hashCode and copy.
         */
        override fun toString(): String = "Prove(mismatch=$mismatch)"
    }

    data object Done : NumberChangeFlow
}
