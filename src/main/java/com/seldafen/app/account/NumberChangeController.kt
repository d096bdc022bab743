package com.seldafen.app.account

import com.seldafen.app.R
import com.seldafen.app.devices.DeviceRemoveCopy
import com.seldafen.app.devices.DevicesListResult
import com.seldafen.app.devices.DevicesPresenter
import com.seldafen.app.devices.DevicesRepository
import com.seldafen.app.l10n.L10n
import com.seldafen.app.registry.AppRegistry
import com.seldafen.app.registry.NumberAnswer
import com.seldafen.app.registry.NumberStep
import com.seldafen.core.wire.ReasonCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Alternates between [ask] and [probe] for at most three rounds until [ask] answers "done", and
 * returns that step. Returns `null` when [ask] gives no step, when the number it wants probed is
 * missing, when the step is unknown, or when the rounds run out.
 *
 * @param probe called only when [ask] answers "probe_stored"/"probe_pending"; checks the given
 * number and returns its [NumberAnswer].
 */
public suspend fun settleNumbers(
    stored: String?,
    pending: String?,
    serverLast4: String?,
    ask: (storedPresent: Boolean, pendingPresent: Boolean, storedLast4: String?, serverLast4: String?, pendingEvidence: NumberAnswer?, storedEvidence: NumberAnswer?) -> NumberStep? =
        AppRegistry::numberRecoveryStep,
    probe: suspend (String) -> NumberAnswer,
): NumberStep? {
    // Evidence persists across rounds, so each ask sees every answer gathered so far; a repeated
    // probe overwrites it.
    var storedEvidence: NumberAnswer? = null
    var pendingEvidence: NumberAnswer? = null
    repeat(3) {
        val step = ask(
            stored != null,
            pending != null,
            stored?.let(AccountNumber::last4),
            serverLast4,
            pendingEvidence,
            storedEvidence,
        ) ?: return null
        when (step.next) {
            "done" -> return step
            "probe_stored" ->
                storedEvidence = stored?.let { probe(it) } ?: return null
            "probe_pending" ->
                pendingEvidence = pending?.let { probe(it) } ?: return null
            else -> return null
        }
    }
    // Reached when the third round still probes; that last answer is gathered but never passed to
    // ask.
    return null
}

/**
 * The account number change flow: keep the new number, then prove you kept it.
 *
 * Commit and local save are two separate writes. The new number is saved locally only
 * after the server confirms the commit ([promote]). A held `pending` is settled against
 * the server ([runRecovery]) on entitlement change and on [recheck].
 */
class NumberChangeController(
    private val repository: NumberChangeRepository,
    private val accounts: AccountRepository,
    private val devices: DevicesRepository,
    private val store: AccountNumberStore,
    private val entitlementStore: EntitlementStore,
    private val scope: CoroutineScope,
    private val onNumberChanged: (String) -> Unit = {},
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    private val _flow = MutableStateFlow<NumberChangeFlow>(NumberChangeFlow.Idle)
    val flow: StateFlow<NumberChangeFlow> = _flow

    /** A new-numbers offer, silent when there is none. */
    private val _stale = MutableStateFlow(false)
    val stale: StateFlow<Boolean> = _stale

    private val _staleDismissed = MutableStateFlow(false)
    val staleDismissed: StateFlow<Boolean> = _staleDismissed

    private val _staleVerify = MutableStateFlow<StaleVerify>(StaleVerify.Idle)
    val staleVerify: StateFlow<StaleVerify> = _staleVerify

    init {
        // Settle ONLY when this account turns up, or turns away — not on every derived
        // refresh.
        scope.launch {
            // The entitlement is a StateFlow, so collection starts with its current value and a
            // recovery runs once at construction if the flow is Idle.
            entitlementStore.entitlement
                .map { entitlement ->
                    val account = entitlement.snapshot?.account
                    account?.accountIdLast4 to account?.linked
                }
                .distinctUntilChanged()
                .collect {
                    // Guarded so an active flow is not clobbered by a recovery that merely
                    // confirms nothing is pending.
                    if (_flow.value == NumberChangeFlow.Idle) runRecovery()
                }
        }
    }

    fun start() {
        _flow.value = NumberChangeFlow.LoadingDevices
        scope.launch { loadDevices() }
    }

    private suspend fun loadDevices(removeError: String? = null) {
        // A refused listing goes to ReviewFailed, and any removeError passed in is not shown.
        _flow.value = when (val result = devices.list()) {
            is DevicesListResult.Ready -> {
                val thisDevice = entitlementStore.entitlement.value.snapshot?.devicePkHash
                val now = nowSeconds()
                NumberChangeFlow.Review(
                    devices = DevicesPresenter.rows(result.devices, thisDevice, false)
                        .sortedByDescending { it.createdAt }
                        .map {
                            ReviewDevice(
                                it.devicePkHash,
                                it.displayName,
                                it.createdAt,
                                now - it.createdAt < NEW_SECONDS,
                                it.isThisDevice,
                            )
                        },
                    removeError = removeError,
                )
            }
            is DevicesListResult.Refused -> NumberChangeFlow.ReviewFailed
        }
    }

    fun remove(hash: String) {
        val review = _flow.value as? NumberChangeFlow.Review ?: return
        // Only one removal runs at a time; taps during it are ignored.
        if (review.removing != null) return
        // A fresh attempt clears the previous removal message.
        _flow.value = review.copy(removing = hash, removeError = null)
        scope.launch {
            val landedAs = when (val result = accounts.devicesRemove(hash)) {
                is DevicesRemoveResult.Done -> null
                DevicesRemoveResult.NotAvailable ->
                    L10n.str(R.string.devices_removeCopy_notAvailable)
                is DevicesRemoveResult.Refused -> DeviceRemoveCopy.message(
                    result.code, result.reason, result.retryAtEpochSeconds,
                    result.entry.headline,
                )
            }
            // Null means the removal succeeded; any other value is the message to show.
            if (landedAs == null) {
                // Refetch from the server rather than editing the list locally.
                entitlementStore.accountChanged()
                entitlementStore.refresh(force = true)
                loadDevices()
            } else {
                // Restores the review captured before the attempt, with the message attached.
                _flow.value = review.copy(removing = null, removeError = landedAs)
            }
        }
    }

    fun continueFromReview() {
        val review = _flow.value as? NumberChangeFlow.Review ?: return
        // Continuing waits until a running removal has finished.
        if (review.removing != null) return
        _flow.value = NumberChangeFlow.Preparing
        scope.launch {
            // Settle a held pending before preparing. If settling cannot resolve it, do
            // NOT prepare: say we could not check the number.
            if (store.loadPending() != null) {
                runRecovery()
                // Still pending here means settling could not resolve it; returning keeps
                // prepare's savePending from writing over an unsettled number.
                if (store.loadPending() != null) {
                    _flow.value = NumberChangeFlow.CouldntCheck
                    return@launch
                }
            }
            _flow.value = when (val result = repository.prepare()) {
                is NumberPrepareResult.Prepared -> {
                    // Saved as pending before it is shown, so a commit whose reply is lost can
                    // still be settled by runRecovery.
                    store.savePending(result.number)
                    NumberChangeFlow.Show(result.number)
                }
                NumberPrepareResult.NotAvailable -> NumberChangeFlow.Failed(
                    NumberChangeCopy.message(NumberChangeFailure(ReasonCode.CP_INTERNAL, null, null)),
                    canRetry = true,
                )
                NumberPrepareResult.Unconfirmed -> NumberChangeFlow.Failed(
                    NumberChangeCopy.message(NumberChangeFailure(ReasonCode.CP_UNREACHABLE, null, null)),
                    canRetry = true,
                )
                is NumberPrepareResult.Refused -> NumberChangeFlow.Failed(
                    NumberChangeCopy.message(result.failure),
                    result.failure.canRetry,
                )
            }
        }
    }

    fun saved() {
        val show = _flow.value as? NumberChangeFlow.Show ?: return
        _flow.value = NumberChangeFlow.Prove(show.number, mismatch = false)
    }

    fun back() {
        val prove = _flow.value as? NumberChangeFlow.Prove ?: return
        _flow.value = NumberChangeFlow.Show(prove.number)
    }

    fun prove(typed: String) {
        val prove = _flow.value as? NumberChangeFlow.Prove ?: return
        // The typed text is normalized first, so only a real mismatch keeps the user on Prove with
        // mismatch set.
        if (AccountNumber.normalize(typed) != prove.number) {
            _flow.value = prove.copy(mismatch = true)
            return
        }
        _flow.value = NumberChangeFlow.Committing
        scope.launch { commit(prove.number) }
    }

    private suspend fun commit(number: String) {
        when (val result = repository.commit(number)) {
            is NumberCommitResult.Changed -> promote(number)
            is NumberCommitResult.Refused -> {
                // A definite refusal: the pending is cleared.
                store.clearPending()
                _flow.value =
                    NumberChangeFlow.Failed(NumberChangeCopy.message(result.failure), result.failure.canRetry)
            }
            // Pending is cleared and no retry is offered, unlike the Unconfirmed case.
            NumberCommitResult.NotAvailable -> {
                store.clearPending()
                _flow.value = NumberChangeFlow.Failed(
                    NumberChangeCopy.message(NumberChangeFailure(ReasonCode.CP_INTERNAL, null, null)),
                    canRetry = false,
                )
            }
            // The commit may have landed without a reply, so the pending is kept and recovery
            // decides whether it became the number.
            NumberCommitResult.Unconfirmed -> {
                _flow.value = NumberChangeFlow.Checking
                // While this runs the flow is Checking, not Idle, so the entitlement collector and
                // recheck do not start a second recovery alongside it.
                _flow.value = when (runRecovery()) {
                    RecoveryResult.PROMOTED -> NumberChangeFlow.Done
                    RecoveryResult.PENDING_CLEARED -> NumberChangeFlow.DidntChange
                    // Not silently — say what happened to the unused new number.
                    RecoveryResult.PENDING_CLEARED_STALE -> NumberChangeFlow.Failed(
                        L10n.str(R.string.numberStale_title) + " " + L10n.str(R.string.numberStale_body),
                        canRetry = false,
                    )
                    // The server gave no usable answer, so the pending stays held for a later
                    // recheck.
                    RecoveryResult.STALE, RecoveryResult.NOTHING -> NumberChangeFlow.CouldntCheck
                }
            }
        }
    }

    private suspend fun promote(number: String) {
        // Local save strictly BEFORE the pending clear: a failure between leaves pending
        // intact.
        store.save(number)
        store.clearPending()
        // Runs only after both local writes, so listeners see the number already saved.
        onNumberChanged(number)
        _stale.value = false
        // Re-read the account under the new number.
        entitlementStore.accountChanged()
        entitlementStore.refresh(force = true)
        _flow.value = NumberChangeFlow.Done
    }

    fun reset() {
        _flow.value = NumberChangeFlow.Idle
    }

    /**
     * Settles the saved and pending numbers against the server and applies the outcome
     * to the local store.
     */
    suspend fun runRecovery(): RecoveryResult {
        val account = entitlementStore.entitlement.value.snapshot?.account
        val saved = store.load()
        val pending = store.loadPending()
        val settled = settleNumbers(
            stored = saved,
            pending = pending,
            serverLast4 = account?.accountIdLast4?.takeIf { account.linked },
            probe = { number -> NumberAnswers.of(accounts.linkPreview(number, true)) },
        ) ?: return RecoveryResult.NOTHING

        val result = RecoveryResult.of(settled)
        // The stored numbers must not have moved while the server was asked.
        if (store.loadPending() != pending) return RecoveryResult.NOTHING
        if (store.load() != saved) return RecoveryResult.NOTHING

        when (result) {
            RecoveryResult.PROMOTED -> {
                store.promotePending()
                onNumberChanged(pending!!)
                _stale.value = false
                entitlementStore.accountChanged()
                entitlementStore.refresh(force = true)
            }
            RecoveryResult.PENDING_CLEARED -> store.clearPending()
            RecoveryResult.PENDING_CLEARED_STALE -> {
                store.clearPending()
                _stale.value = true
            }
            RecoveryResult.STALE -> _stale.value = true
            // The stale offer is cleared only when no pending is held; with a pending still
            // unsettled, the flag keeps its last value.
            RecoveryResult.NOTHING -> if (pending == null) _stale.value = false
        }
        return result
    }

    /** The resume point. Idempotent, so a blanket call is safe. */
    fun recheck() {
        // Same rule as the entitlement collector: never run recovery under an active flow.
        if (_flow.value != NumberChangeFlow.Idle) return
        // The server is asked only when a pending is held or the stale offer is up.
        scope.launch { if (store.loadPending() != null || _stale.value) runRecovery() }
    }

    fun dismissStale() {
        _staleDismissed.value = true
    }

    fun verifyStale(typed: String) {
        val number = AccountNumber.normalize(typed)
        // An invalid number is rejected without a network call.
        if (!AccountNumber.isValid(number)) {
            _staleVerify.value = StaleVerify.Mismatch
            return
        }
        _staleVerify.value = StaleVerify.Checking
        scope.launch {
            val account = entitlementStore.entitlement.value.snapshot?.account
            val target = accounts.linkPreview(number, force = true)
            _staleVerify.value = when {
                // A refusal that reads as "we cannot tell" is shown as Offline, not as a mismatch.
                target is LinkPreview.Refused && answersNothing(target) -> StaleVerify.Offline
                target is LinkPreview.Ready && AppRegistry.numberStaleVerify(
                    AccountNumber.last4(number), target.outcome, target.targetAccountLast4,
                    account?.accountIdLast4,
                ) -> {
                    // A verified number is saved directly, without going through pending.
                    store.save(number)
                    onNumberChanged(number)
                    _stale.value = false
                    StaleVerify.Saved
                }
                else -> StaleVerify.Mismatch
            }
        }
    }

    /** Could this refusal be read as "we cannot tell"? */
    private fun answersNothing(refused: LinkPreview.Refused): Boolean {
        val step = AppRegistry.numberRecoveryStep(
            hasStored = true, hasPending = false, storedLast4 = null,
            serverLast4 = null, pending = null, stored = NumberAnswers.of(refused),
        )
        val outcome = step?.outcome
        // No step at all is treated the same as an unsure outcome.
        return outcome == null || outcome == "unsure"
    }

    fun resetStaleVerify() {
        _staleVerify.value = StaleVerify.Idle
    }

    private companion object {
        // A device linked within this many seconds counts as new.
        const val NEW_SECONDS = 604800L
    }
}
