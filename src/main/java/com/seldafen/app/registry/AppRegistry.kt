package com.seldafen.app.registry

import com.seldafen.app.billing.RailAnswer
import com.seldafen.core.log.HealthCodeCount
import com.seldafen.core.log.ReportBody
import com.seldafen.core.log.ReportFacts
import com.seldafen.core.log.ReportWire
import com.seldafen.core.log.TimelineEvent
import com.seldafen.core.log.VerdictLine
import com.seldafen.core.state.AllowancePressure
import com.seldafen.core.state.BackupRouteAnswer
import com.seldafen.core.state.BackupRouteFacts
import com.seldafen.core.state.BackupRouteWire
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier
import com.seldafen.tunnel.door.AppCall
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import timber.log.Timber

/**
 * The app's calls into the shared registry. Each method builds a JSON request, hands it to
 * a door (by default [AppCall]) and reads the JSON answer; when the door fails or answers
 * nothing, each method falls back to its own fixed default (often null).
 */
object AppRegistry {
    /**
     * ignoreUnknownKeys lets reply() decode a value that carries fields its serializer does not
     * declare.
     */
    internal val parser = Json { ignoreUnknownKeys = true }
    private const val TAG = "AppRegistry"

    /**
     * Send [request] to the door `name` and parse one object answer; null when the door
     * answers nothing or the call/parse fails (logged as a warning with the error class).
     */
    internal fun ask(
        name: String, request: JsonObject, door: (String) -> String?,
    ): JsonObject? = try {
        // A door that returns null gives null here with no log line. An answer that parses but is
        // not a JSON object makes jsonObject throw, so it is caught and logged like a failed call.
        door(request.toString())?.let { parser.parseToJsonElement(it).jsonObject }
    } catch (error: Exception) {
        // Only the error's class name is logged, never its message or the request.
        Timber.tag(TAG).w("registry: %s failed err=%s", name, error::class.java.simpleName)
        null
    } catch (error: LinkageError) {
        // Linkage failures from the door count as a failed call too.
        Timber.tag(TAG).w("registry: %s failed err=%s", name, error::class.java.simpleName)
        // LinkageError is an Error, not an Exception, so the catch above does not see it; any
        // other Error still propagates to the caller.
        null
    }

    /** Wire id → [ReasonCode]; unknown ids parse to null. */
    fun codeOf(id: String?): ReasonCode? =
        ReasonCode.entries.firstOrNull { it.id == id }

    // ── Tier (door `app.tier_effective`) ─────

    /** The tier the app may believe right now; unknown or missing answers read as [Tier.FREE]. */
    fun tierEffective(
        confirmed: Tier, confirmedAt: Long, now: Long,
        door: (String) -> String? = { AppCall.call("app.tier_effective", it) },
    ): Tier {
        val request = buildJsonObject {
            put("confirmed", confirmed.wireValue)
            put("confirmed_at", confirmedAt)
            put("now", now)
        }
        val wire = ask("app.tier_effective", request, door)
            ?.get("tier")?.jsonPrimitive?.contentOrNull
        // A tier name missing from Tier.entries reads as FREE rather than throwing, and so does a
        // missing tier.
        return Tier.entries.firstOrNull { it.wireValue == wire } ?: Tier.FREE
    }

    /** Whether a premium confirmation is still effective. */
    fun trusted(
        confirmedAt: Long, now: Long,
        door: (String) -> String? = { AppCall.call("app.tier_effective", it) },
    ): Boolean = tierEffective(Tier.PREMIUM, confirmedAt, now, door) == Tier.PREMIUM

    /**
     * Whether the `/me` read is due and whether the current belief has lapsed
     * (`app.me_read_due`). Without an answer: due, not lapsed.
     */
    fun meReadDue(
        now: Long, lastAttemptAt: Long?, belief: MeBelief? = null,
        door: (String) -> String? = { AppCall.call("app.me_read_due", it) },
    ): MeReadDue {
        val request = buildJsonObject {
            put("now", now)
            put("last_attempt_at", lastAttemptAt)
            // Without a belief the entitled and paid_until keys are left out entirely, whereas a
            // null lastAttemptAt above still sends "last_attempt_at": null.
            if (belief != null) {
                put("entitled", belief.entitled); put("paid_until", belief.paidUntil)
            }
        }
        val out = ask("app.me_read_due", request, door)
        // Both defaults lean toward reading again. A failed door gives due = true, so the read is
        // still attempted, and lapsed = false, so a failure never drops the current belief by
        // itself.
        return MeReadDue(
            due = out?.get("due")?.jsonPrimitive?.booleanOrNull ?: true,
            lapsed = out?.get("lapsed")?.jsonPrimitive?.booleanOrNull ?: false,
        )
    }

    /**
     * Decode a `/me` reply body (`app.me_decode`); the `me` object when the answer carries
     * `ok:true`, null otherwise.
     */
    fun meObject(
        body: String,
        door: (String) -> String? = { AppCall.call("app.me_decode", it) },
    ): JsonObject? {
        val request = buildJsonObject { put("body", body) }
        val out = ask("app.me_decode", request, door) ?: return null
        // The != true check rejects ok:false, a missing ok and a non-boolean ok alike.
        if (out["ok"]?.jsonPrimitive?.booleanOrNull != true) return null
        return out["me"]?.jsonObject
    }

    /**
     * Decode an account reply [body] of the given [kind] (`app.account_reply_decode`) and
     * deserialize its `value` with [serializer]; null when the answer is missing, not
     * `ok:true`, or does not deserialize.
     */
    fun <T> reply(
        kind: String, body: String, serializer: KSerializer<T>,
        door: (String) -> String? = { AppCall.call("app.account_reply_decode", it) },
    ): T? {
        val request = buildJsonObject { put("body", body); put("kind", kind) }
        val out = ask("app.account_reply_decode", request, door) ?: return null
        if (out["ok"]?.jsonPrimitive?.booleanOrNull != true) return null
        return try {
            // A missing value returns null from reply() directly; the catch only covers a value
            // that does not fit the serializer.
            parser.decodeFromJsonElement(serializer, out["value"] ?: return null)
        } catch (error: IllegalArgumentException) { // SerializationException extends it
            null
        }
    }

    /**
     * The receiver is nullable, so a missing answer reads every field as null.
     */
    private fun JsonObject?.refusalText(key: String) = this?.get(key)?.jsonPrimitive?.contentOrNull
    private fun JsonObject?.refusalLong(key: String) = this?.get(key)?.jsonPrimitive?.longOrNull

    /**
     * Decode a refusal body (`app.refusal_decode`) into a [Refusal]; a missing or unknown
     * code falls to [ReasonCode.CP_INTERNAL].
     */
    fun refusal(
        body: String,
        door: (String) -> String? = { AppCall.call("app.refusal_decode", it) },
    ): Refusal {
        // The answer is not null-checked. With no answer every field reads as null and the code
        // becomes CP_INTERNAL, so a Refusal is always returned.
        val out = ask("app.refusal_decode", buildJsonObject { put("body", body) }, door)
        return Refusal(
            code = codeOf(out.refusalText("code")) ?: ReasonCode.CP_INTERNAL,
            error = out.refusalText("error"), reason = out.refusalText("reason"),
            retryAt = out.refusalLong("retry_at"),
            seatsUsed = out.refusalLong("seats_used"), seatsMax = out.refusalLong("seats_max"),
            accountIdLast4 = out.refusalText("account_id_last4"),
            requestedAccountIdLast4 = out.refusalText("requested_account_id_last4"),
        )
    }

    /** Just the typed [ReasonCode] of a refusal body. */
    fun refusalCode(body: String): ReasonCode = refusal(body).code

    /** The canonical pair code and whether it is well-formed (`app.pair_code_canonical`). */
    fun pairCode(
        typed: String,
        door: (String) -> String? = { AppCall.call("app.pair_code_canonical", it) },
    ): Typed {
        // Without an answer text is empty and valid is false.
        val out = ask("app.pair_code_canonical", buildJsonObject { put("typed", typed) }, door)
        return Typed(
            text = out?.get("code")?.jsonPrimitive?.contentOrNull ?: "",
            valid = out?.get("valid")?.jsonPrimitive?.booleanOrNull ?: false,
        )
    }

    /** The canonical account number and whether it is well-formed (`app.account_number_canonical`). */
    fun accountNumber(
        typed: String,
        door: (String) -> String? = { AppCall.call("app.account_number_canonical", it) },
    ): Typed {
        val out = ask(
            "app.account_number_canonical", buildJsonObject { put("typed", typed) }, door,
        )
        return Typed(
            text = out?.get("number")?.jsonPrimitive?.contentOrNull ?: "",
            valid = out?.get("valid")?.jsonPrimitive?.booleanOrNull ?: false,
        )
    }

    /** Platform kind of a label token (`app.platform_kind`); defaults to `device`, not a router. */
    fun platformKind(
        token: String,
        door: (String) -> String? = { AppCall.call("app.platform_kind", it) },
    ): PlatformKind {
        val out = ask("app.platform_kind", buildJsonObject { put("token", token) }, door)
        return PlatformKind(
            kind = out?.get("kind")?.jsonPrimitive?.contentOrNull ?: "device",
            router = out?.get("router")?.jsonPrimitive?.booleanOrNull ?: false,
        )
    }

    /** Nickname validation (`app.nickname_check`); without an answer: not ok, no name, no reason. */
    fun nicknameCheck(
        raw: String,
        door: (String) -> String? = { AppCall.call("app.nickname_check", it) },
    ): NicknameCheck {
        val out = ask("app.nickname_check", buildJsonObject { put("raw", raw) }, door)
            ?: return NicknameCheck(false, null, null)
        // ok holds only for a JSON true; a missing or non-boolean ok reads as not ok.
        val ok = out["ok"]?.jsonPrimitive?.booleanOrNull == true
        val name = out["name"]?.jsonPrimitive?.contentOrNull
        val reason = out["reason"]?.jsonPrimitive?.contentOrNull
        return NicknameCheck(ok, name, reason)
    }

    /**
     * Classify a store receipt submission (`app.receipt_outcome`); without an answer the
     * outcome is `retry`.
     */
    fun receiptOutcome(
        status: Int, body: String?,
        door: (String) -> String? = { AppCall.call("app.receipt_outcome", it) },
    ): ReceiptOutcome {
        val request = buildJsonObject {
            put("status", status)
            // A null body is left out of the request, not sent as JSON null.
            body?.let { put("body", it) }
        }
        val out = ask("app.receipt_outcome", request, door)
            ?: return ReceiptOutcome("retry", null)
        return ReceiptOutcome(
            outcome = out["outcome"]?.jsonPrimitive?.contentOrNull ?: "retry",
            code = codeOf(out["code"]?.jsonPrimitive?.contentOrNull),
        )
    }

    /**
     * Allowance-pressure band (`app.allowance_pressure`). Without a known answer: [spent]
     * reads as SPENT, anything else as COMFORTABLE.
     */
    fun allowancePressure(
        remainingFraction: Double, spent: Boolean = false,
        door: (String) -> String? = { AppCall.call("app.allowance_pressure", it) },
    ): AllowancePressure {
        val request = buildJsonObject {
            put("remaining_fraction", remainingFraction)
            put("spent", spent)
        }
        // When the door fails or names an unknown band, only the caller's spent flag decides and
        // remainingFraction is not consulted. So 0.0 with spent = false reads as COMFORTABLE.
        return when (ask("app.allowance_pressure", request, door)?.get("pressure")?.jsonPrimitive?.contentOrNull) {
            "comfortable" -> AllowancePressure.COMFORTABLE
            "running_low" -> AllowancePressure.RUNNING_LOW
            "nearly_out" -> AllowancePressure.NEARLY_OUT
            "spent" -> AllowancePressure.SPENT
            else -> if (spent) AllowancePressure.SPENT else AllowancePressure.COMFORTABLE
        }
    }

    /** The next interval in seconds between device-link status polls (`app.pair_poll_next`). */
    fun pairPollNext(
        currentSecs: Long, rateLimited: Boolean,
        door: (String) -> String? = { AppCall.call("app.pair_poll_next", it) },
    ): Long {
        val request = buildJsonObject {
            put("current_secs", currentSecs); put("rate_limited", rateLimited)
        }
        // Without an answer, fall back to the base interval.
        return ask("app.pair_poll_next", request, door)
            ?.get("next_secs")?.jsonPrimitive?.longOrNull ?: PAIR_POLL_BASE_SECS
    }

    /** Base interval between pair polls, in seconds. */
    const val PAIR_POLL_BASE_SECS = 5L

    /**
     * The next step of the code history ring (`app.code_history_step`): which ids to
     * append and how many leading entries to drop; null when the answer is missing or
     * has a wrong-typed field.
     */
    fun codeHistoryStep(
        tail: List<String>, len: Int, recent: List<String>, nowS: Long,
        door: (String) -> String? = { AppCall.call("app.code_history_step", it) },
    ): CodeHistoryStep? {
        val request = buildJsonObject {
            put("tail", JsonArray(tail.map { JsonPrimitive(it) }))
            put("len", len)
            put("recent", JsonArray(recent.map { JsonPrimitive(it) }))
            put("now_s", nowS)
        }
        val out = ask("app.code_history_step", request, door) ?: return null
        // as? turns a missing or non-array append into null instead of an exception.
        val array = out["append"] as? JsonArray ?: return null
        val append = ArrayList<String>(array.size)
        for (element in array) {
            // One non-string id fails the whole step instead of being skipped, so a partial append
            // list is never returned; ["a", 1] gives null.
            val id = (element as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
            append.add(id)
        }
        // The count must cross as a JSON number. A quoted "3" is refused, and intOrNull gives null
        // for 3.5 or for a value outside Int range, so each of these yields null.
        val drop = (out["drop_front"] as? JsonPrimitive)?.takeIf { !it.isString }?.intOrNull
            ?: return null
        return CodeHistoryStep(append, drop)
    }

    /**
     * The next number-recovery step (`app.number_recovery_step`). Held candidates cross
     * as `{"kind":…,"code":…}` or JSON null; null when the answer is missing or has a
     * wrong-typed field.
     */
    fun numberRecoveryStep(
        hasStored: Boolean, hasPending: Boolean,
        storedLast4: String?, serverLast4: String?,
        pending: NumberAnswer?, stored: NumberAnswer?,
        door: (String) -> String? = { AppCall.call("app.number_recovery_step", it) },
    ): NumberStep? {
        // kind is always sent and code only when set; an absent candidate crosses as JSON null.
        fun NumberAnswer?.wire(): JsonElement =
            if (this != null) buildJsonObject {
                put("kind", kind)
                code?.let { put("code", it) }
            } else JsonNull
        val request = buildJsonObject {
            put("has_stored", hasStored)
            put("has_pending", hasPending)
            put("stored_last4", storedLast4)
            put("server_last4", serverLast4)
            put("pending", pending.wire())
            put("stored", stored.wire())
        }
        val out = ask("app.number_recovery_step", request, door) ?: return null
        fun JsonObject.flag(key: String) =
            (this[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
        // next is required. outcome is optional and reads as null when missing or not a string.
        val next = (out["next"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        return NumberStep(
            next = next,
            outcome = (out["outcome"] as? JsonPrimitive)?.takeIf { it.isString }?.content,
            promote = out.flag("promote") ?: return null,
            clearPending = out.flag("clear_pending") ?: return null,
            stale = out.flag("stale") ?: return null,
        )
    }

    /**
     * Whether removing other devices may be attempted (`app.device_removal_advice`);
     * null when there is no answer.
     */
    fun deviceRemovalAdvice(
        target: SeatFacts, mine: SeatFacts?, numberWellFormed: Boolean, nowS: Long,
        door: (String) -> String? = { AppCall.call("app.device_removal_advice", it) },
    ): Boolean? {
        fun SeatFacts.wire(): JsonObject = buildJsonObject {
            put("linked_at", linkedAt)
            put("last_seen_day", lastSeenDay)
        }
        val request = buildJsonObject {
            put("target", target.wire())
            // A missing own seat crosses as an explicit JSON null.
            put("mine", mine?.wire() ?: JsonNull)
            put("number_well_formed", numberWellFormed)
            put("now_s", nowS)
        }
        val out = ask("app.device_removal_advice", request, door) ?: return null
        // A missing may_attempt also reads as null, the same as no answer.
        return out["may_attempt"]?.jsonPrimitive?.booleanOrNull
    }

    /** The backup-route answer (`any.backup_route`) via [BackupRouteWire]; null without an answer. */
    fun backupRoute(
        facts: BackupRouteFacts,
        door: (String) -> String? = { AppCall.call("any.backup_route", it) },
    ): BackupRouteAnswer? =
        ask("any.backup_route", BackupRouteWire.request(facts), door)
            ?.let { BackupRouteWire.answer(it) }

    /**
     * Check a custom DNS server entry (`app.dns_check_server`): accepted with its address,
     * refused with a known code, or null when the answer is missing or malformed.
     */
    fun dnsCheckServer(
        entry: String,
        door: (String) -> String? = { AppCall.call("app.dns_check_server", it) },
    ): DnsEntryCheck? = when (val out = ask(
        "app.dns_check_server", buildJsonObject { put("entry", entry) }, door,
    ) ?: return null) {
        else -> {
            // ok must be a JSON boolean; a missing or quoted ok makes the check null.
            val ok = (out["ok"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
                ?: return null
            if (ok) {
                // Accepted needs an address string; without one the answer counts as malformed and
                // the result is null.
                DnsEntryCheck.Accepted(
                    (out["address"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null,
                )
            } else {
                // An unknown code here makes the whole check null, unlike refusal() and
                // leaveStep(), which fall back to CP_INTERNAL.
                DnsEntryCheck.Refused(
                    codeOf((out["code"] as? JsonPrimitive)?.takeIf { it.isString }?.content) ?: return null,
                )
            }
        }
    }

    /** Assemble the support report body (`app.report_body`); [ReportBody.Failed] without an answer. */
    fun reportBody(
        facts: ReportFacts, health: List<HealthCodeCount>, verdicts: List<VerdictLine>,
        events: List<TimelineEvent>, note: String?,
        door: (String) -> String? = { AppCall.call("app.report_body", it) },
    ): ReportBody {
        val out = ask(
            "app.report_body",
            ReportWire.request(facts, health, verdicts, events, note), door,
        ) ?: return ReportBody.Failed
        return ReportWire.answer(out)
    }

    /** The diagnostics snapshot (`app.ask_diag`); null unless the answer carries a `snapshot` object. */
    fun askDiag(
        facts: JsonObject, door: (String) -> String? = { AppCall.call("app.ask_diag", it) },
    ): JsonObject? =
        ask("app.ask_diag", facts, door)?.get("snapshot")?.let { it as? JsonObject }

    /** The relative-time bucket for an age in seconds (`app.age_bucket`); null without an answer. */
    fun ageBucket(
        seconds: Long,
        door: (String) -> String? = { AppCall.call("app.age_bucket", it) },
    ): String? = ask(
        "app.age_bucket", buildJsonObject { put("seconds", seconds) }, door,
    )?.get("bucket")?.jsonPrimitive?.contentOrNull

    /**
     * The next step while a purchase settles (`app.purchase_settle`): settled, read again
     * after a wait, or give up when the answer is missing or malformed.
     */
    fun purchaseSettle(
        readsDone: Int, shown: SettleShown?, purchased: Tier?,
        door: (String) -> String? = { AppCall.call("app.purchase_settle", it) },
    ): SettleStep {
        val request = buildJsonObject {
            put("reads_done", readsDone)
            // A null shown crosses as JSON null, and so does a null purchased below.
            put("shown", shown?.let { s ->
                buildJsonObject {
                    put("entitled", s.entitled)
                    put("tier", s.tier)
                }
            } ?: JsonNull)
            put("purchased", purchased?.wireValue)
        }
        val out = ask("app.purchase_settle", request, door) ?: return SettleStep.GiveUp
        // settled is checked first. When it is JSON true, wait_secs and foreground are not read. A
        // missing, false or quoted settled falls through to the wait.
        if ((out["settled"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true) {
            return SettleStep.Settled
        }
        // wait_secs is required for another read, and without it the step is GiveUp. A missing
        // foreground reads as false.
        val waitSecs = (out["wait_secs"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
            ?: return SettleStep.GiveUp
        val foreground = (out["foreground"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
            ?: false
        return SettleStep.Read(waitSecs, foreground)
    }

    /** The paywall key to show automatically (`app.paywall_route`, kind `auto_key`); null without one. */
    fun paywallAutoKey(
        code: ReasonCode?, sheet: String, quotaResetsAt: Long?, nextTicketAt: Long?, today: String,
        door: (String) -> String? = { AppCall.call("app.paywall_route", it) },
    ): String? {
        val request = buildJsonObject {
            put("kind", "auto_key")
            put("code", code?.id)
            put("sheet", sheet)
            put("quota_resets_at", quotaResetsAt)
            put("next_ticket_at", nextTicketAt)
            put("today", today)
        }
        return (ask("app.paywall_route", request, door)?.get("key") as? JsonPrimitive)
            ?.takeIf { it.isString }?.content
    }

    /** Whether a stale account number verification is accepted (`app.number_stale_verify`); false without an answer. */
    fun numberStaleVerify(
        typedLast4: String, previewOutcome: String, previewLast4: String?, serverLast4: String?,
        door: (String) -> String? = { AppCall.call("app.number_stale_verify", it) },
    ): Boolean {
        val request = buildJsonObject {
            put("typed_last4", typedLast4)
            put("preview_outcome", previewOutcome)
            put("preview_last4", previewLast4)
            put("server_last4", serverLast4)
        }
        // Only a JSON true accepts; a quoted value or a missing accepts reads as false.
        return (ask("app.number_stale_verify", request, door)?.get("accepts") as? JsonPrimitive)
            ?.takeIf { !it.isString }?.booleanOrNull ?: false
    }

    /** Map an `app.account_leave` answer to a [LeaveStep]; unknown or missing steps read as unconfirmed. */
    private fun leaveStep(r: JsonObject?): LeaveStep {
        fun text(key: String) = (r?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content
        return when (text("step")) {
            "resend" -> LeaveStep.Resend(
                (r?.get("after_secs") as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: 1L,
            )
            "left" -> {
                val keepsPremium =
                    (r?.get("keeps_premium") as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
                val wipes = (r?.get("wipes") as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
                    ?: emptyList()
                LeaveStep.Left(keepsPremium, wipes)
            }
            "read_me" -> LeaveStep.ReadMe
            "refused" -> LeaveStep.Refused(codeOf(text("code")) ?: ReasonCode.CP_INTERNAL)
            else -> LeaveStep.Unconfirmed
        }
    }

    /** The leave step for a server reply to a leave attempt (`app.account_leave`). */
    fun accountLeave(
        kind: LeaveKind, attempt: Int, status: Int, body: String,
        door: (String) -> String? = { AppCall.call("app.account_leave", it) },
    ): LeaveStep {
        val request = buildJsonObject {
            put("leave", kind.word)
            put("attempt", attempt)
            put("status", status)
            put("body", body)
        }
        return leaveStep(ask("app.account_leave", request, door))
    }

    /** The leave step after the `/me` read, given whether the account is still linked. */
    fun accountLeave(
        kind: LeaveKind, meLinked: Boolean?,
        door: (String) -> String? = { AppCall.call("app.account_leave", it) },
    ): LeaveStep {
        val request = buildJsonObject {
            put("leave", kind.word)
            // me_read marks this as the request after the /me read; the other overload sends
            // status and body instead.
            put("me_read", true)
            put("me_linked", meLinked)
        }
        return leaveStep(ask("app.account_leave", request, door))
    }

    /** The payment rails to offer (`app.pay_rails`); null when the answer is missing or malformed. */
    fun payRails(
        store: String, enabled: List<String>, available: List<String>?, renewingStore: String?,
        door: (String) -> String? = { AppCall.call("app.pay_rails", it) },
    ): RailAnswer? {
        val request = buildJsonObject {
            put("store", store)
            put("enabled", JsonArray(enabled.map { JsonPrimitive(it) }))
            // A null available list crosses as JSON null, which stays distinct from an empty list
            // [].
            put("available", available?.let { list -> JsonArray(list.map { JsonPrimitive(it) }) } ?: JsonNull)
            put("renewing_store", renewingStore)
        }
        val out = ask("app.pay_rails", request, door) ?: return null
        fun text(key: String) = (out[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        // sell is required. program, web_open and report may be missing and come back null.
        val sell = text("sell") ?: return null
        val program = text("program")
        val webOpen = text("web_open")
        val report = text("report")
        val array = out["probe"] as? JsonArray ?: return null
        val probe = ArrayList<String>(array.size)
        for (element in array) {
            // One non-string probe entry discards the whole answer.
            probe.add((element as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null)
        }
        return RailAnswer(sell, program, webOpen, report, probe)
    }

    /** The checkout request body (`app.checkout_start`, op `body`) as JSON text; null without one. */
    fun checkoutBody(
        locale: String?, partner: String?, addon: String? = null,
        door: (String) -> String? = { AppCall.call("app.checkout_start", it) },
    ): String? {
        val request = buildJsonObject {
            // All three checkout_start calls share one door; op selects body, start or reuse.
            put("op", "body")
            put("locale", locale)
            // play is always sent as JSON null from this call.
            put("play", JsonNull)
            // partner and addon are omitted when null, while accountCreateBody below sends partner
            // as an explicit JSON null.
            partner?.let { put("partner", it) }
            addon?.let { put("addon", it) }
        }
        // toString re-encodes the body element as JSON text. An object {"a":1} comes back as
        // {"a":1}, but a string body "x" comes back with its quotes, as "\"x\"".
        return ask("app.checkout_start", request, door)?.get("body")?.toString()
    }

    /** The account creation request body (`app.account_create_body`) as JSON text; null without one. */
    fun accountCreateBody(
        partner: String?,
        door: (String) -> String? = { AppCall.call("app.account_create_body", it) },
    ): String? {
        val request = buildJsonObject { put("partner", partner) }
        return ask("app.account_create_body", request, door)?.get("body")?.toString()
    }

    /** Decode a checkout start reply (`app.checkout_start`, op `start`) into a [Handoff]; null when malformed. */
    fun checkoutStart(
        body: String,
        door: (String) -> String? = { AppCall.call("app.checkout_start", it) },
    ): Handoff? {
        val request = buildJsonObject {
            put("op", "start")
            put("body", body)
        }
        val out = ask("app.checkout_start", request, door) ?: return null
        // All three fields are required; a missing or wrong-typed one makes the handoff null.
        val ref = (out["ref"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        val expiresAt = (out["expires_at"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
            ?: return null
        val url = (out["url"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        return Handoff(ref, expiresAt, url)
    }

    /** Whether a held checkout handoff may be reused (`app.checkout_start`, op `reuse`). */
    fun checkoutReuse(
        held: Handoff?, now: Long,
        door: (String) -> String? = { AppCall.call("app.checkout_start", it) },
    ): Boolean {
        val request = buildJsonObject {
            put("op", "reuse")
            put("held", held?.let { h ->
                buildJsonObject {
                    put("ref", h.ref)
                    put("expires_at", h.expiresAt)
                    put("url", h.url)
                }
            } ?: JsonNull)
            put("now", now)
        }
        return (ask("app.checkout_start", request, door)?.get("reuse") as? JsonPrimitive)
            ?.takeIf { !it.isString }?.booleanOrNull == true
    }

    /** Decode a checkout status reply (`app.checkout_status`, op `decode`); null when malformed. */
    fun statusDecode(
        body: String, rung: String, via: String, n: Int, expiresAt: Long, now: Long,
        door: (String) -> String? = { AppCall.call("app.checkout_status", it) },
    ): StatusStep? {
        val request = buildJsonObject {
            put("op", "decode")
            put("body", body)
            put("rung", rung)
            put("via", via)
            put("n", n)
            put("expires_at", expiresAt)
            put("now", now)
        }
        val out = ask("app.checkout_status", request, door) ?: return null
        val status = (out["status"] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: return null
        // next must be an object, but its fields are optional: after_secs reads as null, and
        // on_prompt and stop read as false.
        val next = out["next"] as? JsonObject ?: return null
        val afterSecs = (next["after_secs"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
        val onPrompt = (next["on_prompt"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true
        val stop = (next["stop"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == true
        return StatusStep(status, afterSecs, onPrompt, stop)
    }

    /** Redact account numbers in [text] (`app.redact_account_numbers`); null when the answer is malformed. */
    fun redactAccountNumbers(
        text: String,
        door: (String) -> String? = { AppCall.call("app.redact_account_numbers", it) },
    ): Redacted? {
        val out = ask("app.redact_account_numbers", buildJsonObject { put("text", text) }, door)
            ?: return null
        // Both fields are required; a missing text or redacted flag makes the result null.
        val redactedText = (out["text"] as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: return null
        val redacted = (out["redacted"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
            ?: return null
        return Redacted(redactedText, redacted)
    }
}
