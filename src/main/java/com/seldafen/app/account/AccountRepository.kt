/*
 * Turns each account, pairing, delete, merge and billing action into one POST through the shared
 * control-plane client, then folds the three outcome shapes (Sent, Throttled, TransportFailed)
 * into a typed result for the caller. A Sent reply counts as success only when its status and
 * decoded body pass the method's own checks. Any other Sent reply becomes a refusal whose reason
 * code comes from the reply's error envelope and whose user copy comes from ReasonCopy or
 * LinkRefusalCopy. Link and pair-claim share a preview helper, which retries once, and a commit
 * helper; the caller previews, then commits, passing back a chosen seat candidate ref when a seat
 * must be freed. The repository holds no mutable state, only the lenient Json instance and the
 * retry delay.
 */
package com.seldafen.app.account

import com.seldafen.app.R
import com.seldafen.app.connect.ReasonAction
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.devices.DevicesRepository
import com.seldafen.app.edition.Edition
import com.seldafen.app.l10n.L10n
import com.seldafen.app.registry.AppRegistry
import com.seldafen.core.wire.ReasonCode
import kotlinx.coroutines.delay
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * Control-plane calls for the account: creation, linking and pairing (preview/commit),
 * deletion, sign-out, device removal, merge and billing offboarding. Refusals map to
 * copy; 429 is rate-limited. Transport failures on create, link commit and merge commit
 * are "unconfirmed" rather than refusals.
 */
class AccountRepository(
    internal val client: ControlPlaneClient,
    /** Delay before the single automatic preview retry. */
    private val previewRetryDelayMillis: Long = 1_000L,
) {
    /**
     * Unknown reply fields are skipped rather than failing the decode, so extra server fields
     * don't send a good 2xx reply into decodeOrNull's null path. The same instance also encodes
     * the request bodies.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private companion object {
        /**
         * Preview and commit both post to this path; only the body's preview flag tells them
         * apart.
         */
        const val LINK_PATH = "/v1/account/link"
        /**
         * Pair-claim preview and commit both post here, and neither passes an account last4 into
         * the copy.
         */
        const val PAIR_CLAIM_PATH = "/v1/device/pair/claim"
        // Reason codes that get one automatic preview retry.
        val PREVIEW_RETRY_CODES = setOf(ReasonCode.CP_INTERNAL, ReasonCode.CP_UNREACHABLE)
    }

    /** Device list repository sharing this client. */
    internal fun devicesRepository() = DevicesRepository(client)

    /**
     * Generic mapping from a reason code to its shared user copy, used for every non-link refusal
     * except the delete preview's.
     */
    private fun refused(code: ReasonCode): ReasonCopy.Entry = ReasonCopy.of(code)

    /** Delete copy: a merge refusal is the fixed seniority line, anything else the generic copy. */
    private fun deleteRefused(code: ReasonCode): ReasonCopy.Entry =
        if (code == ReasonCode.CP_MERGE_REFUSED) {
            // Built directly rather than through ReasonCopy, with a GUIDANCE action instead of
            // whatever the generic merge-refused entry carries.
            ReasonCopy.Entry(
                L10n.str(R.string.account_delete_seniority),
                ReasonAction.GUIDANCE,
            )
        } else {
            refused(code)
        }

    /**
     * kotlinx's SerializationException extends IllegalArgumentException, so malformed or
     * mismatched JSON yields null here instead of throwing into the result mapping.
     */
    private fun <T> decodeOrNull(
        serializer: KSerializer<T>,
        body: String,
    ): T? = try {
        json.decodeFromString(serializer, body)
    } catch (_: IllegalArgumentException) {
        null
    }

    /** POST /v1/account/create. */
    suspend fun create(): CreateResult {
        // When the registry supplies no edition-specific body, an empty JSON object is posted.
        val body = AppRegistry.accountCreateBody(Edition.partner) ?: "{}"
        return when (val out = client.call("POST", "/v1/account/create", body)) {
            is ControlPlaneOutcome.Sent ->
                if (out.status == 200 || out.status == 201) {
                    // Any accepted 2xx (200 or 201) reply is decoded; a missing or undecodable
                    // field leaves the number null.
                    val number = AppRegistry.reply("create", out.body, CreateWire.serializer())
                        ?.accountNumber
                    // Normalising before validating means the server's formatting variants are
                    // accepted but stored in one form.
                    val normalized = number?.let { AccountNumber.normalize(it) }
                    // Created is reached only with a normalised number that passes isValid. A
                    // success status with no usable number is reported as CP_INTERNAL rather than
                    // as an account.
                    if (normalized != null && AccountNumber.isValid(normalized)) {
                        CreateResult.Created(normalized)
                    } else {
                        CreateResult.Refused(refused(ReasonCode.CP_INTERNAL))
                    }
                } else {
                    // Non-success statuses take their reason code from the reply's error envelope.
                    CreateResult.Refused(refused(AppRegistry.refusalCode(out.body)))
                }
            // Throttling is a refusal, not Unconfirmed: the request was not processed.
            ControlPlaneOutcome.Throttled -> CreateResult.Refused(refused(ReasonCode.CP_RATE_LIMITED))
            // Transport failure: the account may already exist server-side.
            is ControlPlaneOutcome.TransportFailed -> CreateResult.Unconfirmed
        }
    }

    /**
     * A `Sent` refusal as link copy. [accountLast4]: the last4 of the entered number,
     * or null when the caller has none.
     */
    private fun linkRefusal(
        out: ControlPlaneOutcome.Sent,
        accountLast4: String?,
    ): Pair<ReasonCode, ReasonCopy.Entry> {
        // The envelope also supplies the reason, retry time and seat counts that LinkRefusalCopy
        // can weave into the message.
        val refusal = AppRegistry.refusal(out.body)
        // Envelope error token; an empty envelope falls back to `http_<status>`.
        val envelopeError = refusal.error ?: "http_${out.status}"
        // Without an error token the envelope's code is ignored. For example, a 502 whose body has
        // no token becomes CP_INTERNAL with token "http_502".
        val code = if (refusal.error != null) refusal.code else ReasonCode.CP_INTERNAL
        return code to LinkRefusalCopy.entry(
            code, envelopeError, refusal.reason, refusal.retryAt,
            refusal.seatsUsed, refusal.seatsMax, accountLast4,
        )
    }

    /**
     * For refusals decided locally (rate limit, unreachable, bad 200 body): no envelope, seat
     * counts or last4 reach the copy.
     */
    private fun linkRefusal(code: ReasonCode, token: String? = null): Pair<ReasonCode, ReasonCopy.Entry> =
        code to LinkRefusalCopy.entry(code, token, null, null, null, null, null)

    /**
     * POST a preview request, with a single forced retry after a delay for
     * internal/unreachable refusals; a second failure is terminal.
     */
    private suspend fun preview(
        path: String,
        body: String,
        accountLast4: String?,
        force: Boolean = false,
    ): LinkPreview {
        // The caller's force flag applies only to this first attempt.
        val first = previewOnce(path, body, accountLast4, force)
        // Only CP_INTERNAL and CP_UNREACHABLE retry. Rate limits and other refusals return
        // straight away, as does a Ready preview.
        if (first is LinkPreview.Refused && first.code in PREVIEW_RETRY_CODES) {
            // Suspends, so the wait can be cancelled along with the calling coroutine.
            delay(previewRetryDelayMillis)
            // The retry always passes force = true, and its result is returned as is, even when it
            // is the same refusal again. So there are at most two calls.
            return previewOnce(path, body, accountLast4, force = true)
        }
        return first
    }

    private suspend fun previewOnce(
        path: String,
        body: String,
        accountLast4: String?,
        force: Boolean,
    ): LinkPreview =
        when (val out = client.call("POST", path, body, force = force)) {
            is ControlPlaneOutcome.Sent -> {
                // Only 200 is read as a preview; 201 or any other 2xx goes to the refusal path
                // below.
                val preview = if (out.status == 200) {
                    AppRegistry.reply("link_preview", out.body, PreviewWire.serializer())
                } else {
                    null
                }
                val accountIdLast4 = preview?.accountIdLast4
                // The reply must say preview:true and carry the target account's last4; otherwise
                // it is not treated as a preview.
                if (preview != null && preview.preview && accountIdLast4 != null) {
                    LinkPreview.Ready(
                        preview.outcome,
                        accountIdLast4,
                        preview.currentAccountIdLast4,
                        preview.devicePlatform,
                        preview.duplicateSubscription,
                        preview.seatsUsed,
                        preview.seatsMax,
                        preview.seatRequired,
                        preview.removable,
                        preview.seatCandidates.map {
                            // Wire candidates are copied field by field into domain objects. The
                            // ref is what linkCommit or pairClaimCommit later takes as
                            // releaseDevice.
                            SeatCandidate(it.ref, it.platform, it.nickname, it.activeThisMonth, it.paysForPremium)
                        },
                    )
                } else {
                    // A 200 that fails the check above is the server's fault, so it becomes
                    // CP_INTERNAL with token "invalid_response". That code triggers the one retry
                    // in preview.
                    val (code, copy) = if (out.status == 200) {
                        linkRefusal(ReasonCode.CP_INTERNAL, "invalid_response")
                    } else {
                        linkRefusal(out, accountLast4)
                    }
                    LinkPreview.Refused(copy, code)
                }
            }
            // Not in PREVIEW_RETRY_CODES, so throttling is never retried automatically.
            ControlPlaneOutcome.Throttled -> {
                val (code, copy) = linkRefusal(ReasonCode.CP_RATE_LIMITED)
                LinkPreview.Refused(copy, code)
            }
            is ControlPlaneOutcome.TransportFailed -> {
                // CP_UNREACHABLE is in the retry set: a transport failure on the first preview
                // leads to one forced retry after the delay.
                val (code, copy) = linkRefusal(ReasonCode.CP_UNREACHABLE)
                LinkPreview.Refused(copy, code)
            }
        }

    /**
     * POST a link or pair commit. [readLinkedField] reads the reply's linked fields,
     * otherwise its paired fields. Transport failure is [LinkCommit.Unconfirmed].
     */
    private suspend fun commit(
        path: String,
        body: String,
        readLinkedField: Boolean,
        accountLast4: String?,
    ): LinkCommit {
        // Unlike preview, commit passes no force flag and never retries, since a repeat could
        // apply the change twice.
        return when (val out = client.call("POST", path, body)) {
            is ControlPlaneOutcome.Sent -> {
                // The reply is decoded whatever the status. Link and pair-claim commits both
                // decode under the "link_commit" label with the same wire type.
                val reply = AppRegistry.reply("link_commit", out.body, CommitWire.serializer())
                // A null reply or a missing flag counts as unconfirmed.
                val confirmed = if (readLinkedField) reply?.linked == true else reply?.paired == true
                val accountIdLast4 = reply?.accountIdLast4
                // All four conditions are needed. A 200 with linked:false falls to linkRefusal; if
                // it has no error token it becomes CP_INTERNAL with token "http_200".
                if (out.status in 200..299 && reply != null && confirmed && accountIdLast4 != null) {
                    // Reports whether the device was already linked or paired, chosen by the same
                    // flag as the confirmation field.
                    val already = if (readLinkedField) reply.alreadyLinked else reply.alreadyPaired
                    LinkCommit.Done(
                        already,
                        accountIdLast4,
                        reply.duplicateSubscription,
                        reply.releasedDevice?.let {
                            // Present when the commit freed a seat, so the caller can name the
                            // device that lost it.
                            ReleasedDevice(it.platform, it.nickname)
                        },
                    )
                } else {
                    // Failed 2xx replies and non-2xx replies share the envelope mapping, with the
                    // entered number's last4 when there is one.
                    val (code, copy) = linkRefusal(out, accountLast4)
                    LinkCommit.Refused(copy, code)
                }
            }
            ControlPlaneOutcome.Throttled -> {
                // A throttled commit is refused outright; it is not Unconfirmed.
                val (code, copy) = linkRefusal(ReasonCode.CP_RATE_LIMITED)
                LinkCommit.Refused(copy, code)
            }
            is ControlPlaneOutcome.TransportFailed -> LinkCommit.Unconfirmed
        }
    }

    /** Link preview: `preview:true` on the link path. */
    suspend fun linkPreview(accountNumber: String, force: Boolean = false): LinkPreview = preview(
        LINK_PATH,
        """{"account_number":${JsonPrimitive(accountNumber)},"preview":true}""",
        AccountNumber.last4(accountNumber),
        force,
    )

    /** `releaseDevice`: the seat candidate ref to free, if any. */
    suspend fun linkCommit(accountNumber: String, releaseDevice: String? = null): LinkCommit =
        commit(
            LINK_PATH,
            json.encodeToString(LinkCommitBody.serializer(), LinkCommitBody(accountNumber, releaseDevice)),
            readLinkedField = true,
            accountLast4 = AccountNumber.last4(accountNumber),
        )

    /** POST /v1/device/pair/claim with `preview:true`. */
    suspend fun pairClaimPreview(code: String): LinkPreview = preview(
        PAIR_CLAIM_PATH,
        json.encodeToString(PairClaimPreviewBody.serializer(), PairClaimPreviewBody(code, true)),
        accountLast4 = null,
    )

    /** `releaseDevice`: the seat candidate ref to free, if any. */
    suspend fun pairClaimCommit(code: String, releaseDevice: String? = null): LinkCommit =
        commit(
            PAIR_CLAIM_PATH,
            json.encodeToString(PairClaimCommitBody.serializer(), PairClaimCommitBody(code, releaseDevice)),
            readLinkedField = false,
            accountLast4 = null,
        )

    /**
     * POST /v1/device/pair with an empty body: 201 carries the pairing code and its
     * expiry; 429 → rate-limited; other statuses map through the refusal envelope.
     */
    suspend fun pairStart(): PairStartResult =
        when (val out = client.call("POST", "/v1/device/pair", "")) {
            is ControlPlaneOutcome.Sent ->
                if (out.status == 201) {
                    // Only 201 counts as started; a 200 goes to the envelope mapping below.
                    val reply = AppRegistry.reply("pair_start", out.body, PairStartWire.serializer())
                    // A 201 whose body cannot be decoded is reported as CP_INTERNAL.
                    if (reply != null) PairStartResult.Started(reply.code, reply.expiresAt)
                    else PairStartResult.Refused(refused(ReasonCode.CP_INTERNAL))
                } else {
                    // Other statuses take their reason code from the reply's error envelope.
                    PairStartResult.Refused(refused(AppRegistry.refusalCode(out.body)))
                }
            // For pairing start, throttling and transport failure are both refusals; nothing is
            // reported as unconfirmed.
            ControlPlaneOutcome.Throttled -> PairStartResult.Refused(refused(ReasonCode.CP_RATE_LIMITED))
            is ControlPlaneOutcome.TransportFailed -> PairStartResult.Refused(
                refused(ReasonCode.CP_UNREACHABLE),
            )
        }

    /**
     * POST /v1/account/delete with `preview:true`. A 200 without a usable preview is
     * internal; other statuses map onto the delete copy ([deleteRefused]).
     */
    suspend fun deletePreview(accountNumber: String): DeletePreview {
        // JsonPrimitive renders the number as a quoted, escaped JSON string, so quotes in the
        // input can't break the hand-built body.
        val body = """{"account_number":${JsonPrimitive(accountNumber)},"preview":true}"""
        // The same path as deleteCommit; only the preview flag in the body differs.
        return when (val out = client.call("POST", "/v1/account/delete", body)) {
            is ControlPlaneOutcome.Sent -> {
                // Only a 200 is decoded as a preview.
                val preview = if (out.status == 200) {
                    AppRegistry.reply("delete_preview", out.body, DeletePreviewWire.serializer())
                } else {
                    null
                }
                // Taken into a local so the null check below smart-casts it for Ready.
                val accountIdLast4 = preview?.accountIdLast4
                // The reply must carry preview:true and the account's last4 to be a usable
                // preview.
                if (preview != null && preview.preview && accountIdLast4 != null) {
                    DeletePreview.Ready(
                        accountIdLast4,
                        preview.linkedDevices,
                        preview.activeSubscriptions,
                    )
                } else {
                    // A 200 without a usable preview is treated as internal; other statuses use
                    // the envelope code. Both go through deleteRefused, so CP_MERGE_REFUSED shows
                    // the seniority line.
                    val code = if (out.status == 200) {
                        ReasonCode.CP_INTERNAL
                    } else {
                        AppRegistry.refusalCode(out.body)
                    }
                    DeletePreview.Refused(deleteRefused(code))
                }
            }
            // Neither of these outcomes can be a merge refusal, so the generic copy is used.
            ControlPlaneOutcome.Throttled -> DeletePreview.Refused(refused(ReasonCode.CP_RATE_LIMITED))
            is ControlPlaneOutcome.TransportFailed -> DeletePreview.Refused(refused(ReasonCode.CP_UNREACHABLE))
        }
    }

    /** The confirmed delete; the raw reply is handed back to the caller. */
    suspend fun deleteCommit(accountNumber: String): LeaveReply =
        reply(client.call("POST", "/v1/account/delete", """{"account_number":${JsonPrimitive(accountNumber)}}"""))

    /** Delete copy for [code]; a merge refusal maps to the seniority line. */
    fun deleteRefusalEntry(code: ReasonCode): ReasonCopy.Entry = deleteRefused(code)

    /** POST /v1/account/signout. */
    suspend fun signOut(): LeaveReply = reply(client.call("POST", "/v1/account/signout", "{}"))

    /**
     * POST /v1/me: the account's linked flag, or null on transport failure, a non-200
     * status or a reply without an account.
     */
    suspend fun meLinked(): Boolean? {
        // Sends no body, unlike the other calls here.
        val out = client.call("POST", "/v1/me", null, true, true)
        // Throttled is also returned as null, the same as a transport failure or a non-200 status.
        if (out !is ControlPlaneOutcome.Sent || out.status != 200) return null
        // Null if the body can't be parsed, has no account, or the account has no linked value.
        return MeResponse.parse(out.body)?.account?.linked
    }

    /**
     * Used by deleteCommit and signOut, which hand the raw status back. Throttled becomes status
     * 429 with an empty body, and transport failure becomes status 0, so callers can tell "never
     * reached" apart from any real HTTP status.
     */
    private fun reply(out: ControlPlaneOutcome): LeaveReply = when (out) {
        is ControlPlaneOutcome.Sent -> LeaveReply(out.status, out.body)
        ControlPlaneOutcome.Throttled -> LeaveReply(429, "")
        is ControlPlaneOutcome.TransportFailed -> LeaveReply(0, "")
    }

    /** POST /v1/account/devices/remove; `accountNumber` is optional. */
    suspend fun devicesRemove(
        devicePkHash: String,
        accountNumber: String? = null,
        force: Boolean = false,
    ): DevicesRemoveResult {
        // Here force travels as a field in the request body; it is not passed to the client call
        // as in previewOnce.
        val body = json.encodeToString(
            RemoveBody.serializer(),
            RemoveBody(devicePkHash, accountNumber, force),
        )
        return when (val out = client.call("POST", "/v1/account/devices/remove", body)) {
            is ControlPlaneOutcome.Sent -> {
                // Any 2xx is decoded leniently. A 2xx that doesn't decode falls through to the
                // refusal branch.
                val wire = if (out.status in 200..299) {
                    decodeOrNull(RemoveWire.serializer(), out.body)
                } else {
                    null
                }
                // No removed flag is required: a decodable 2xx is Done, and wire.removed is passed
                // through as sent.
                if (wire != null) {
                    DevicesRemoveResult.Done(
                        wire.removed,
                        wire.platform,
                        wire.nickname,
                        wire.seatsUsed,
                        wire.seatsMax,
                        wire.removalsLeftToday,
                    )
                } else if (out.status == 404 && AppRegistry.refusal(out.body).error == null) {
                    // A 404 without an error envelope: the route isn't served.
                    DevicesRemoveResult.NotAvailable
                } else {
                    // The envelope is parsed again, and its code, reason and retry time are
                    // carried into the result beside the copy.
                    val refusal = AppRegistry.refusal(out.body)
                    DevicesRemoveResult.Refused(
                        refused(refusal.code),
                        refusal.code,
                        refusal.reason,
                        refusal.retryAt,
                    )
                }
            }
            // Explicit codes are passed so these match envelope refusals in shape.
            ControlPlaneOutcome.Throttled -> DevicesRemoveResult.Refused(
                refused(ReasonCode.CP_RATE_LIMITED),
                ReasonCode.CP_RATE_LIMITED,
            )
            is ControlPlaneOutcome.TransportFailed -> DevicesRemoveResult.Refused(
                refused(ReasonCode.CP_UNREACHABLE),
                ReasonCode.CP_UNREACHABLE,
            )
        }
    }

    /** POST /v1/account/merge preview = `preview:true`. */
    suspend fun mergePreview(fromAccountNumber: String, intoAccountNumber: String): MergePreview {
        // The third argument marks this as a preview; the commit below leaves it at its default.
        val body = json.encodeToString(
            MergeBody.serializer(),
            MergeBody(fromAccountNumber, intoAccountNumber, true),
        )
        return when (val out = client.call("POST", "/v1/account/merge", body)) {
            is ControlPlaneOutcome.Sent -> {
                // Only 2xx replies are decoded; others go straight to the envelope mapping.
                val wire = if (out.status in 200..299) {
                    decodeOrNull(MergeWire.serializer(), out.body)
                } else {
                    null
                }
                // No preview flag is checked: any decodable 2xx reply is treated as a ready
                // preview.
                if (wire != null) {
                    MergePreview.Ready(
                        wire.devicesMoved,
                        wire.subscriptionsMoved,
                        wire.intoAccountIdLast4,
                    )
                } else {
                    // Covers both non-2xx replies and 2xx bodies that fail to decode; the code
                    // always comes from the envelope.
                    MergePreview.Refused(
                        refused(AppRegistry.refusalCode(out.body)),
                    )
                }
            }
            // Preview transport failures are plain refusals, since a preview changes nothing
            // server-side.
            ControlPlaneOutcome.Throttled -> MergePreview.Refused(refused(ReasonCode.CP_RATE_LIMITED))
            is ControlPlaneOutcome.TransportFailed -> MergePreview.Refused(refused(ReasonCode.CP_UNREACHABLE))
        }
    }

    /** Merge commit. */
    suspend fun mergeCommit(fromAccountNumber: String, intoAccountNumber: String): MergeCommit {
        // The preview argument is left at its default, which is what makes this the committing
        // request.
        val body = json.encodeToString(
            MergeBody.serializer(),
            MergeBody(fromAccountNumber, intoAccountNumber),
        )
        return when (val out = client.call("POST", "/v1/account/merge", body)) {
            is ControlPlaneOutcome.Sent -> {
                // Decoded before the status is checked, unlike the preview; the status test
                // follows in the condition.
                val wire = decodeOrNull(MergeWire.serializer(), out.body)
                // A 2xx still needs merged:true. A 2xx with merged:false is refused with the
                // envelope's code.
                if (out.status in 200..299 && wire != null && wire.merged) {
                    // Passes through the resulting account number and its shownOnce flag, along
                    // with the counts of devices and subscriptions moved.
                    MergeCommit.Done(
                        wire.intoAccountIdLast4,
                        wire.accountNumber,
                        wire.shownOnce,
                        wire.devicesMoved,
                        wire.subscriptionsMoved,
                    )
                } else {
                    // The copy comes from the envelope code, even for a 2xx that was not merged.
                    MergeCommit.Refused(
                        refused(AppRegistry.refusalCode(out.body)),
                    )
                }
            }
            // Throttling means the merge was not processed, so it is refused, unlike the
            // Unconfirmed transport case.
            ControlPlaneOutcome.Throttled -> MergeCommit.Refused(refused(ReasonCode.CP_RATE_LIMITED))
            // Transport failure: the merge may have committed server-side.
            is ControlPlaneOutcome.TransportFailed -> MergeCommit.Unconfirmed
        }
    }

    /** POST /v1/billing/grants/clear. */
    suspend fun clearGrants(vendor: String, vendorSubscriptionId: String): ClearGrantsResult {
        // Identifies the store subscription by vendor and its vendor-side id.
        val body = json.encodeToString(
            ClearGrantsBody.serializer(),
            ClearGrantsBody(vendor, vendorSubscriptionId),
        )
        // There is no preview step and no retry; a single call decides the result.
        return when (val out = client.call("POST", "/v1/billing/grants/clear", body)) {
            is ControlPlaneOutcome.Sent -> {
                // Only 2xx bodies are decoded; a malformed one becomes null.
                val wire = if (out.status in 200..299) {
                    decodeOrNull(ClearGrantsWire.serializer(), out.body)
                } else {
                    null
                }
                // Success needs cleared:true. A 2xx reply with cleared:false is refused with the
                // envelope's code.
                if (wire != null && wire.cleared) {
                    // frozenUntil is handed back as received, with no parsing here.
                    ClearGrantsResult.Done(wire.frozenUntil)
                } else {
                    ClearGrantsResult.Refused(
                        refused(AppRegistry.refusalCode(out.body)),
                    )
                }
            }
            ControlPlaneOutcome.Throttled -> ClearGrantsResult.Refused(refused(ReasonCode.CP_RATE_LIMITED))
            is ControlPlaneOutcome.TransportFailed -> ClearGrantsResult.Refused(refused(ReasonCode.CP_UNREACHABLE))
        }
    }

    /** POST /v1/billing/subscription/stop_renewal. */
    suspend fun stopRenewal(
        vendor: String,
        vendorSubscriptionId: String,
        scheduleAtPeriodEnd: Boolean = false,
    ): StopRenewalResult {
        // scheduleAtPeriodEnd defaults to false unless the caller asks otherwise.
        val body = json.encodeToString(
            StopRenewalBody.serializer(),
            StopRenewalBody(vendor, vendorSubscriptionId, scheduleAtPeriodEnd),
        )
        return when (
            val out = client.call("POST", "/v1/billing/subscription/stop_renewal", body)
        ) {
            is ControlPlaneOutcome.Sent -> {
                // Only 2xx bodies are decoded; a malformed one becomes null.
                val wire = if (out.status in 200..299) {
                    decodeOrNull(StopRenewalWire.serializer(), out.body)
                } else {
                    null
                }
                // Unlike clearGrants, no flag is required: a decodable 2xx is Done and carries
                // wire.stopped as sent, so callers must check it.
                if (wire != null) {
                    StopRenewalResult.Done(wire.stopped, wire.accessEndsAt)
                } else {
                    StopRenewalResult.Refused(
                        refused(AppRegistry.refusalCode(out.body)),
                    )
                }
            }
            // Throttled and transport failure map to fixed codes; neither is treated as possibly
            // applied.
            ControlPlaneOutcome.Throttled -> StopRenewalResult.Refused(refused(ReasonCode.CP_RATE_LIMITED))
            is ControlPlaneOutcome.TransportFailed -> StopRenewalResult.Refused(refused(ReasonCode.CP_UNREACHABLE))
        }
    }
}
