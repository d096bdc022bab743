package com.seldafen.app.billing

import android.app.Activity
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.paywall.PaywallCalc
import com.seldafen.app.paywall.PaywallCatalogState
import com.seldafen.app.paywall.PaywallRung
import com.seldafen.app.paywall.RawRung
import com.seldafen.app.registry.AppRegistry
import com.seldafen.app.registry.SettleShown
import com.seldafen.app.registry.SettleStep
import com.seldafen.core.wire.ReasonCode
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * The purchase and restore seam the UI consumes. Sweeps what Play holds,
 * forwards each purchased token to the rail once, confirms accepted purchases
 * in the background and publishes the resulting restore standing.
 */
class BillingRepository(
    internal val port: PlayBillingPort,
    private val rail: GooglePlayBillingRail,
    /**
     * Whether this build carries the store client at all. Without it ownership
     * is known to be `false` and no sweep is attempted.
     */
    private val playPresent: Boolean = true,
    /**
     * Runs once the rail accepted a purchase; returns what the daemon reported
     * for the settle.
     */
    private val onPurchaseForwarded: suspend (PurchaseRecord) -> SettleShown? = { null },
    /**
     * Outlives every caller on purpose: a forward in flight must still be the
     * sweep's to finish when the screen that started it is gone.
     */
    private val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            CoroutineExceptionHandler { _, throwable -> Timber.w(throwable, "billing: background work failed") },
    ),
) {
    /**
     * What the restore is standing on.
     *
     * - [None]           — nothing is held, or every held purchase is settled.
     * - [Restoring]      — something is held and not yet settled.
     * - [OwnedElsewhere] — the rail answered that the purchase belongs to
     *                      another account.
     * - [Refused]        — the rail refused a held purchase for good.
     */
    sealed interface Restore {
        data object None : Restore

        data object Restoring : Restore

        data object OwnedElsewhere : Restore

        data class Refused(
            val code: ReasonCode,
        ) : Restore
    }

    // Set while a delayed resweep is scheduled, so publishes in between do not schedule another.
    internal var resweepPending: Boolean = false

    // Resweeps scheduled since held last had no RETRY; capped at MAX_RESWEEPS.
    private var resweeps: Int = 0

    private val _restoreState = MutableStateFlow<Restore>(Restore.None)
    val restoreState: StateFlow<Restore> = _restoreState.asStateFlow()

    /**
     * Whether this install holds a current subscription. `null` while that is
     * unknown: before the first sweep, or when the last sweep ended elsewhere
     * or refused.
     */
    private val _ownsSubscription = MutableStateFlow<Boolean?>(if (playPresent) null else false)
    val ownsSubscription: StateFlow<Boolean?> = _ownsSubscription.asStateFlow()

    /** Failures of a single purchase attempt; not state, so never replayed. */
    internal val _purchaseFailures = MutableSharedFlow<PurchaseFailure>(extraBufferCapacity = 8)
    val purchaseFailures: SharedFlow<PurchaseFailure> = _purchaseFailures.asSharedFlow()

    /** Tokens whose confirmation is already running. */
    private val following: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /** Wakes a confirmation waiting between reads; only the latest signal matters. */
    private val nudge = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** One sweep at a time; also guards [held] and [confirming]. */
    internal val sweep = Mutex()

    /** Standing of every purchase Play reported in the last sweep, keyed by token. */
    internal var held: Map<String, Standing> = emptyMap()

    /** Final rail answers per token; a retry is never remembered. */
    private val answered = mutableMapOf<String, GooglePlayBillingRail.Forward>()

    /** Accepted tokens whose confirmation is still owed. */
    private val confirming = mutableSetOf<String>()

    init {
        scope.launch {
            // Failures are emitted with no replay, so one arriving while nothing collects is lost.
            port.purchasesUpdated.collect { update ->
                when (update) {
                    is PurchasesUpdate.Failed -> _purchaseFailures.emit(update.failure)
                    is PurchasesUpdate.Success ->
                        sweep.withLock {
                            // Merged into held rather than replacing it. Tokens from an earlier
                            // sweep keep their standing until the next full sweep.
                            held = held + update.purchases.associate { record -> record.purchaseToken to settle(record) }
                            publish()
                        }
                }
            }
        }
    }

    /**
     * Sweeps Play and returns whether this install owns a subscription, or
     * `null` when the store could not be asked or the answer is not a plain
     * yes or no.
     *
     * @param explicitRestore true only when the person asked to restore; the
     *   forward is then sent again even for tokens already answered.
     */
    suspend fun refreshOwnership(explicitRestore: Boolean = false): Boolean? {
        if (!playPresent) {
            return false
        }
        // A store that will not answer proves nothing either way.
        val now = sweepPlay(explicitRestore) ?: return null
        return gateOf(now)
    }

    /**
     * Queries everything Play holds, settles each purchase and publishes the
     * outcome. Returns `null` when the store could not be reached or queried.
     */
    private suspend fun sweepPlay(explicitRestore: Boolean = false): Restore? {
        sweep.withLock {
            if (!connected()) {
                return null
            }
            val collected =
                guardedPortCall<List<PurchaseRecord>?>(null) {
                    port.queryPurchases()
                } ?: return null
            val now =
                collected.associate { record ->
                    record.purchaseToken to settle(record, explicitRestore)
                }
            // Replaced wholesale: a token Play no longer reports stops counting toward the
            // standing, though its cached answer in answered is kept.
            held = now
            return publish()
        }
    }

    /**
     * Settles one token: forwards it to the rail unless the rail already gave
     * a final answer for it (an explicit restore always forwards again).
     */
    internal suspend fun settle(
        record: PurchaseRecord,
        explicitRestore: Boolean = false,
    ): Standing {
        val token = record.purchaseToken
        // Nothing is forwarded or cached for a non-final payment; it counts as Restoring.
        if (record.state != PurchaseState.PURCHASED) {
            // Pending or unspecified payments wait for their final state.
            return Standing.WAITING
        }
        // A purchased record with no product id is never forwarded and keeps the restore at
        // Restoring.
        val productId = record.productIds.firstOrNull() ?: return Standing.WAITING
        val forward =
            (if (explicitRestore) null else answered[token]) ?: run {
                val replay = if (explicitRestore) "restore" else null
                val fresh = rail.forwardPurchase(token, productId, replay)
                when (fresh) {
                    GooglePlayBillingRail.Forward.Accepted ->
                        // Not acknowledged here: the confirmation is owed and
                        // runs detached (see [followUp]).
                        confirming.add(token)

                    GooglePlayBillingRail.Forward.OwnedElsewhere ->
                        Timber.w("billing: forward refused, the purchase belongs to another account")

                    is GooglePlayBillingRail.Forward.Refused ->
                        Timber.w("billing: forward refused for good (%s)", fresh.code.id)

                    GooglePlayBillingRail.Forward.Retry ->
                        Timber.i("billing: forward not accepted, left unacknowledged for the next sweep")
                }
                // Retry is never cached, so the next sweep forwards that token again.
                if (fresh != GooglePlayBillingRail.Forward.Retry) {
                    answered[token] = fresh
                }
                fresh
            }
        return when (forward) {
            // A cached Accepted also reaches followUp, so every sweep that sees the purchase
            // starts, nudges or acknowledges its confirmation.
            GooglePlayBillingRail.Forward.Accepted -> {
                followUp(record)
                Standing.ACCEPTED
            }
            GooglePlayBillingRail.Forward.OwnedElsewhere -> Standing.ELSEWHERE
            is GooglePlayBillingRail.Forward.Refused -> Standing.REFUSED
            GooglePlayBillingRail.Forward.Retry -> Standing.RETRY
        }
    }

    /**
     * Detaches the confirmation an accepted forward earned. At most one per
     * token: a sweep that finds the purchase again nudges the one already
     * running instead of starting a second.
     */
    private fun followUp(record: PurchaseRecord) {
        val token = record.purchaseToken
        // Nothing left to do for an acknowledged purchase that owes no confirmation.
        if (token !in confirming && record.isAcknowledged) {
            return
        }
        // add returns false while a confirmation for this token is running.
        if (following.add(token)) {
            scope.launch {
                confirm(record)
            }
        } else {
            // With one slot and DROP_OLDEST, tryEmit never suspends or fails; nudges pile up as a
            // single wake.
            nudge.tryEmit(Unit)
        }
    }

    /**
     * Reads the daemon's settle for an accepted purchase until the registry
     * says it is settled or gives up, acknowledging after the first read.
     */
    private suspend fun confirm(record: PurchaseRecord) {
        val token = record.purchaseToken
        try {
            // A token not in confirming had its answer cached by an earlier sweep, and followUp
            // only gets here when Play reports it unacknowledged. Only the acknowledgement is left
            // to do.
            if (!sweep.withLock { token in confirming }) {
                acknowledgeIfStillOwed(record)
                return
            }
            // Highest tier among the record's products; null when none maps to a tier.
            val tier = record.productIds.mapNotNull(rail::tierOf).maxOrNull()
            var reads = 0
            var shown: SettleShown? = null
            while (true) {
                if (!sweep.withLock { token in confirming }) {
                    return
                }
                when (val step = AppRegistry.purchaseSettle(reads, shown, tier)) {
                    SettleStep.Settled -> break
                    // On give-up the token stays in confirming. The restore keeps reading
                    // Restoring, and the next sweep that finds the purchase starts a fresh
                    // confirmation, because following no longer holds it.
                    SettleStep.GiveUp -> return
                    is SettleStep.Read -> {
                        if (step.afterSecs > 0) {
                            // A sweep may cut the wait short.
                            withTimeoutOrNull(step.afterSecs * 1000) { nudge.first() }
                        }
                        shown = readShown(record)
                        reads++
                        if (reads == 1) {
                            acknowledgeIfStillOwed(record)
                        }
                    }
                }
            }
            // Dropping the token lets the published standing fall from Restoring.
            sweep.withLock {
                confirming.remove(token)
                publish()
            }
        } finally {
            // Runs on every exit, including give-up and cancellation, so a later sweep can detach
            // a new confirmation for this token.
            following.remove(token)
        }
    }

    /**
     * Acknowledges the purchase if Play still reports it unacknowledged.
     * A failed acknowledgement is left for the next sweep.
     */
    private suspend fun acknowledgeIfStillOwed(record: PurchaseRecord) {
        val token = record.purchaseToken
        // The record is the snapshot from the sweep that found it, so Play is queried again before
        // acknowledging.
        if (record.isAcknowledged) {
            return
        }
        if (!connected()) {
            return
        }
        val stillUnacknowledged =
            (guardedPortCall<List<PurchaseRecord>?>(null) { port.queryPurchases() } ?: return)
                .any { it.purchaseToken == token && !it.isAcknowledged }
        if (!stillUnacknowledged) {
            return
        }
        if (!acknowledge(token)) {
            Timber.w("billing: fallback acknowledge failed, the next sweep tries again")
        }
    }

    /** Reads the daemon's settle; any failure other than cancellation reads as `null`. */
    private suspend fun readShown(record: PurchaseRecord): SettleShown? =
        try {
            onPurchaseForwarded(record)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.w("billing: refresh after an accepted forward failed (%s)", e.javaClass.simpleName)
            null
        }

    /**
     * Publishes the standing of what is held and, while anything waits for a
     * retry, schedules a resweep with a doubling delay.
     */
    internal fun publish(): Restore {
        val gathered: Restore =
            when {
                // Precedence: anything unsettled makes it Restoring. Then an account conflict wins
                // over a refusal, and only then is a refused answer reported. An empty map yields
                // None.
                held.any { (token, standing) ->
                    standing == Standing.WAITING ||
                        standing == Standing.RETRY ||
                        // Accepted, and the confirmation is still owed.
                        token in confirming
                } ->
                    Restore.Restoring

                Standing.ELSEWHERE !in held.values -> {
                    // Reports the refusal of the first held token in map order; other refused
                    // tokens are not surfaced.
                    val refused = held.keys.firstNotNullOfOrNull { (answered[it] as? GooglePlayBillingRail.Forward.Refused)?.code }
                    when {
                        refused != null -> Restore.Refused(refused)
                        else -> Restore.None
                    }
                }
                else -> Restore.OwnedElsewhere
            }
        _restoreState.value = gathered
        _ownsSubscription.value = gateOf(gathered)
        // The counter resets only once no held purchase waits on a retry, so a run of Retry
        // answers keeps backing off instead of starting over at 60 s.
        if (Standing.RETRY !in held.values) {
            resweeps = 0
            return gathered
        }
        if (!resweepPending) {
            val done = resweeps
            if (done < MAX_RESWEEPS) {
                resweepPending = true
                resweeps = done + 1
                // The delay doubles per scheduled resweep: done 0 to 4 gives 60 s, 120 s, 240 s,
                // 480 s and 960 s. After MAX_RESWEEPS nothing more is scheduled until a sweep
                // publishes with no RETRY left.
                val wait = RESWEEP_BASE_MILLIS shl done
                scope.launch {
                    delay(wait)
                    // Cleared before sweeping, so the publish inside that sweep can schedule the
                    // next, longer resweep.
                    resweepPending = false
                    sweepPlay()
                }
            }
        }
        return gathered
    }

    /** Ownership as the gate reads it: unknown unless the standing is plain. */
    private fun gateOf(restore: Restore): Boolean? =
        when (restore) {
            Restore.None -> false
            // Something held but unsettled is treated as owned by the gate.
            Restore.Restoring -> true
            Restore.OwnedElsewhere -> null
            is Restore.Refused -> null
        }

    /** Acknowledges with a linear backoff, reconnecting before each attempt. */
    private suspend fun acknowledge(purchaseToken: String): Boolean {
        repeat(ACK_ATTEMPTS) { attempt ->
            if (attempt > 0) {
                // Linear waits: attempt 2 after 2 s, attempt 3 after 4 s, about 6 s in all before
                // giving up.
                delay(attempt * ACK_BACKOFF_MILLIS)
            }
            if (connected() && guardedPortCall(false) { port.acknowledge(purchaseToken) }) {
                return true
            }
        }
        return false
    }

    /** Connects to the store, giving up after [CONNECT_TIMEOUT_MILLIS]. */
    private suspend fun connected(): Boolean =
        withTimeoutOrNull(CONNECT_TIMEOUT_MILLIS) {
            guardedPortCall<ConnectResult>(ConnectResult.Failed(PurchaseFailure.StoreUnavailable)) {
                port.connect()
            }
        } is ConnectResult.Connected

    /**
     * Sweeps first, so a held purchase is shown as such instead of plan cards,
     * then queries the offers of the rail's catalog.
     */
    suspend fun catalog(): PaywallCatalogState {
        // Sweeping first means a held purchase shows its standing instead of plan cards.
        val answer = sweepPlay() ?: return PaywallCatalogState.NothingToSell.BillingUnavailable
        when (answer) {
            Restore.None -> {}

            Restore.Restoring -> {
                return PaywallCatalogState.Restoring
            }

            Restore.OwnedElsewhere -> {
                return PaywallCatalogState.NothingToSell.RailUnavailable(
                    entry = ReasonCopy.of(ReasonCode.CP_SUBSCRIPTION_OWNED),
                )
            }

            is Restore.Refused -> {
                return PaywallCatalogState.NothingToSell.PurchaseRefused(answer.code)
            }
        }
        val catalog =
            when (val fetched = rail.fetchCatalog()) {
                is GooglePlayBillingRail.FetchResult.Unavailable ->
                    return PaywallCatalogState.NothingToSell.RailUnavailable(entry = fetched.entry)

                is GooglePlayBillingRail.FetchResult.Available -> fetched.catalog
            }
        // A failing query answers empty, which reads as no products configured.
        val offers =
            guardedPortCall<List<RawRung>>(emptyList()) {
                port.queryOffers(catalog.productIds)
            }
        if (offers.isEmpty()) return PaywallCatalogState.NothingToSell.NoProductsConfigured
        val rows = PaywallCalc.rungs(offers)
        return PaywallCatalogState.Ready(
            rungs = rows,
            focal = PaywallCalc.focalRung(rows),
            obfuscatedAccountId = catalog.obfuscatedAccountId,
        )
    }

    /**
     * Launches the purchase of [rung] for the given account, replacing a live
     * subscription to another product when Play holds one.
     */
    suspend fun purchase(
        activity: Activity,
        rung: PaywallRung,
        obfuscatedAccountId: String?,
        rungs: List<PaywallRung> = listOf(rung),
    ): LaunchResult {
        // A blank or missing account id fails before the store is contacted.
        val tag =
            obfuscatedAccountId?.takeIf(String::isNotBlank)
                ?: return LaunchResult.Failed(PurchaseFailure.NotBindable)
        val replacement: SubscriptionReplacement? =
            if (connected()) {
                // Picks the first purchased record for a different product; a purchase of the same
                // product gets no replacement.
                guardedPortCall<List<PurchaseRecord>?>(null) { port.queryPurchases() }
                    ?.firstOrNull { record ->
                        record.state == PurchaseState.PURCHASED &&
                            !record.productIds.contains(rung.productId)
                    }?.let { open ->
                        replacementFor(open, rung, rungs)
                    }
            } else {
                // Without a connection the flow launches with no replacement.
                null
            }
        return guardedPortCallSync(LaunchResult.Failed(PurchaseFailure.StoreUnavailable)) {
            port.launchPurchaseFlow(activity, rung, tag, replacement)
        }
    }

    /**
     * Moving to a shorter term than the live one is deferred; everything else
     * is prorated with time.
     */
    internal fun replacementFor(
        live: PurchaseRecord,
        target: PaywallRung,
        rungs: List<PaywallRung>,
    ): SubscriptionReplacement {
        val owned =
            rungs.firstOrNull { rung -> live.productIds.contains(rung.productId) }
        val exchange =
            if (owned != null && owned.months > target.months) {
                ReplacementMode.DEFERRED
            } else {
                ReplacementMode.WITH_TIME_PRORATION
            }
        return SubscriptionReplacement(live.purchaseToken, exchange)
    }

    // WAITING and RETRY always read as Restoring; ACCEPTED does only while its token is in
    // confirming.
    internal enum class Standing {
        WAITING,
        RETRY,
        ELSEWHERE,
        REFUSED,
        ACCEPTED,
    }

    private companion object {
        const val RESWEEP_BASE_MILLIS = 60_000L

        const val MAX_RESWEEPS = 5
        const val ACK_ATTEMPTS = 3
        const val ACK_BACKOFF_MILLIS = 2_000L
        const val CONNECT_TIMEOUT_MILLIS = 10_000L
    }
}
