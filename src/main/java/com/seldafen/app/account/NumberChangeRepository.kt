/*
 * Sends the prepare and commit requests for an account-number change through the control-plane
 * client, tied to the device, and maps each outcome to a sealed result. Both methods follow the
 * same order: a decoded 200 reply is success, a 404 without a structured error means not
 * available, a 4xx with an error becomes a refusal, throttling returns one shared refusal, and
 * anything else is unconfirmed.
 */
package com.seldafen.app.account

import com.seldafen.app.registry.AppRegistry
import com.seldafen.core.wire.ReasonCode
import kotlinx.serialization.json.Json

/**
 * Talks to the control-plane routes used to change the account number:
 *
 * - `POST /v1/account/number/prepare` - returns the proposed new number.
 * - `POST /v1/account/number/commit` - applies the new number.
 *
 * Each reply is classified into a sealed result. Decoding goes through [AppRegistry.reply].
 */
class NumberChangeRepository(private val client: ControlPlaneClient) {
    /**
     * Used here only to encode the commit body.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Returned when the client reports that requests are being throttled.
    private val brake = NumberChangeFailure(ReasonCode.CP_RATE_LIMITED, null, null)

    suspend fun prepare(): NumberPrepareResult = when (val outcome = client.call("POST", "/v1/account/number/prepare", "{}", withDevice = true)) {
        is ControlPlaneOutcome.Sent -> {
            // A non-200 status skips decoding, so the reply stays null and the status checks below
            // decide the result.
            val reply = if (outcome.status == 200) AppRegistry.reply("number_prepared", outcome.body, PreparedWire.serializer()) else null
            // The number is normalized before validation. If a 200 reply holds an invalid number,
            // it falls through to refusal(), which returns null for a 200, so the result is
            // Unconfirmed.
            val number = reply?.accountNumber?.let(AccountNumber::normalize)?.takeIf(AccountNumber::isValid)
            when {
                reply != null && number != null -> NumberPrepareResult.Prepared(
                    number = number,
                    last4 = reply.accountIdLast4,
                    expiresAtEpochSeconds = reply.expiresAt,
                    devices = reply.devices
                )
                // A 404 that carries a structured error skips this branch and becomes Refused in
                // the else branch.
                outcome.status == 404 && AppRegistry.refusal(outcome.body).error == null -> NumberPrepareResult.NotAvailable
                else -> refusal(outcome.status, outcome.body)?.let(NumberPrepareResult::Refused) ?: NumberPrepareResult.Unconfirmed
            }
        }
        ControlPlaneOutcome.Throttled -> NumberPrepareResult.Refused(brake)
        is ControlPlaneOutcome.TransportFailed -> NumberPrepareResult.Unconfirmed
    }

    suspend fun commit(newNumber: String): NumberCommitResult {
        // The new number is sent as given, with no normalization or validation here.
        val body = json.encodeToString(CommitBody.serializer(), CommitBody(newNumber))
        return when (val outcome = client.call("POST", "/v1/account/number/commit", body, withDevice = true)) {
            is ControlPlaneOutcome.Sent -> {
                val reply = if (outcome.status == 200) AppRegistry.reply("number_changed", outcome.body, ChangedWire.serializer()) else null
                when {
                    // A 200 reply with changed set to false is not a success. refusal() returns
                    // null for a 200, so the result is Unconfirmed.
                    reply != null && reply.changed -> NumberCommitResult.Changed(
                        last4 = reply.accountIdLast4,
                        devices = reply.devices,
                        subscriptions = reply.subscriptions
                    )
                    outcome.status == 404 && AppRegistry.refusal(outcome.body).error == null -> NumberCommitResult.NotAvailable
                    else -> refusal(outcome.status, outcome.body)?.let(NumberCommitResult::Refused) ?: NumberCommitResult.Unconfirmed
                }
            }
            ControlPlaneOutcome.Throttled -> NumberCommitResult.Refused(brake)
            is ControlPlaneOutcome.TransportFailed -> NumberCommitResult.Unconfirmed
        }
    }

    /**
     * Returns a failure only for statuses 400 to 499 whose body carries an error. For example, 409
     * with an error gives a failure, while 400 without one or any 500 gives null, which the
     * callers turn into Unconfirmed.
     */
    private fun refusal(status: Int, body: String): NumberChangeFailure? = if (status in 400..499) {
        val refusal = AppRegistry.refusal(body)
        if (refusal.error != null) NumberChangeFailure(refusal.code, refusal.reason, refusal.retryAt) else null
    } else {
        null
    }
}
