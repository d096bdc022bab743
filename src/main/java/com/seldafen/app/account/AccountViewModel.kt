package com.seldafen.app.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.seldafen.app.billing.BillingRepository
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.diag.SupportTicketMinter
import com.seldafen.app.paywall.RestoreUi
import com.seldafen.app.registry.AppRegistry
import com.seldafen.app.registry.LeaveKind
import com.seldafen.app.registry.LeaveStep
import com.seldafen.core.wire.ReasonCode

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

import timber.log.Timber

/**
 * Drives the Account screen: the entitlement state (via [EntitlementStore])
 * and the account lifecycle (create, link, pair, sign out, delete, change
 * number). Wire calls go through [AccountRepository]; the leave steps come
 * from [AppRegistry]. The change-number and support-code state live in the
 * composed [NumberChangeController] / [SupportCodeController].
 */
class AccountViewModel(
    private val entitlementStore: EntitlementStore,
    internal val repository: AccountRepository,
    private val numberStore: AccountNumberStore,
    private val restoreState: StateFlow<BillingRepository.Restore>,
    /** Data-use consent. The first entitlement refresh waits until it is true. */
    private val dataUseAccepted: Flow<Boolean> = MutableStateFlow(true),
    /** Whether [nowEpochSeconds] is re-emitted every second. */
    private val tickEverySecond: Boolean = true,
    /** Wipe word `carrier_memory`. */
    private val wipeCarrierMemory: suspend () -> Unit = {},
    /** Wipe word `mesh`. */
    private val leaveMesh: () -> Unit = {},
    /** Wipe word `vouchers`. */
    private val wipeVouchers: suspend () -> Unit = {},
    /** Wipe word `ip`. */
    private val wipeIp: suspend () -> Unit = {},
    /**
     * Prepared before an account delete; the returned release, if any, runs
     * only once the account is gone.
     */
    private val prepareIpRelease: suspend () -> (suspend () -> Unit)? = { null },
    /** Wipe word `ask_transcript`. */
    private val clearAskTranscript: suspend () -> Unit = {},
    /** Wipe word `session`. */
    private val endSession: () -> Unit = {},
    /** Runs the purchase restore. */
    private val performRestore: suspend () -> RestoreUi.Outcome = RestoreUnreachableOutcome(),
    /** Mints the tickets for [supportCode]. */
    supportMinter: SupportTicketMinter = UnreachableSupportTicketMinter,
) : ViewModel() {

    /** Current epoch seconds, re-emitted each second when [tickEverySecond]. */
    private val nowEpochSeconds = MutableStateFlow(System.currentTimeMillis() / 1000)

    /** The stored account number, loaded asynchronously. */
    private val storedNumber = MutableStateFlow<String?>(null)

    /** State of the purchase restore. */
    private val _restoreUi = MutableStateFlow<RestoreUi>(RestoreUi.Idle)
    val restoreUi: StateFlow<RestoreUi> = _restoreUi

    /** The screen the flow is on. */
    val destination = MutableStateFlow<AccountDestination>(AccountDestination.Home)

    /** The change-number flow; it updates [storedNumber] when the number changes. */
    val numberChange: NumberChangeController = NumberChangeController(
        repository = NumberChangeRepository(repository.client),
        accounts = repository,
        devices = repository.devicesRepository(),
        store = numberStore,
        entitlementStore = entitlementStore,
        scope = viewModelScope,
        onNumberChanged = { storedNumber.value = it },
    )

    /** The support-code flow. */
    val supportCode: SupportCodeController = SupportCodeController(supportMinter, viewModelScope)

    /** Presented state before the change-number staleness is folded in. */
    private val baseUiState: kotlinx.coroutines.flow.Flow<AccountUiState> =
        combine(
            entitlementStore.entitlement,
            entitlementStore.lastFailure,
            storedNumber,
            nowEpochSeconds,
            restoreState,
        ) { e, f, num, now, restore -> AccountPresenter.present(e, f, num, now, restore) }

    /** The presented state, with the [NumberChangeController] staleness folded in. */
    val uiState: StateFlow<AccountUiState> = combine(
        baseUiState,
        numberChange.stale,
        numberChange.staleDismissed,
    ) { base, stale, dismissed ->
        base.copy(numberStale = stale, numberStaleCardVisible = stale && !dismissed)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        AccountPresenter.present(Entitlement.UNKNOWN, null, null, 0L, BillingRepository.Restore.None),
    )

    // ---- Two-step preview → commit flows ----
    val linkFlow = MutableStateFlow<TwoStep<LinkPreview.Ready, LinkCommit.Done>>(TwoStep.Editing)
    val pairClaimFlow = MutableStateFlow<TwoStep<LinkPreview.Ready, LinkCommit.Done>>(TwoStep.Editing)
    val deleteFlow = MutableStateFlow<TwoStep<DeletePreview.Ready, DeleteCommit.Done>>(TwoStep.Editing)
    val createFlow = MutableStateFlow<CreateFlow>(CreateFlow.Idle)

    /** The account→device pairing code. */
    val pairMint = MutableStateFlow<PairMintState>(PairMintState.Idle)

    /** How a leave call ended. */
    private sealed interface LeaveEnd {
        // keepsPremium is null when the registry does not say.
        data class Left(val keepsPremium: Boolean?) : LeaveEnd
        data class Refused(val code: ReasonCode) : LeaveEnd
        data object Unconfirmed : LeaveEnd
    }

    /** The sign-out leaf. */
    val signOutFlow = MutableStateFlow<SignOutFlow>(SignOutFlow.Idle)

    init {
        viewModelScope.launch {
            // Load the stored number, wait for data-use consent before the
            // network refresh, then repair the device link if needed.
            storedNumber.value = numberStore.load()
            // This suspends until consent emits true. If it never does, neither the refresh nor
            // the link repair runs. The default flow already holds true, so it passes at once.
            dataUseAccepted.first { it }
            // repairLinkIfNeeded reads the linked flag from the entitlement snapshot, so this
            // refresh has to come first.
            entitlementStore.refresh()
            // This needs storedNumber, which is set at the top of this block.
            repairLinkIfNeeded()
        }
        if (tickEverySecond) viewModelScope.launch {
            // This loops until viewModelScope is cancelled.
            while (true) {
                // Seconds are truncated, so 12_345 ms gives 12.
                delay(1_000); nowEpochSeconds.value = System.currentTimeMillis() / 1000
            }
        }
    }

    /** The raw stored account number. */
    val rawAccountNumber: StateFlow<String?> get() = storedNumber

    /**
     * Restores purchases. Re-entry while restoring is a no-op, so a double tap
     * cannot start two restores.
     */
    fun restorePurchases() {
        // Only Restoring blocks a new call. Once an outcome is set, a new restore may start.
        if (_restoreUi.value == com.seldafen.app.paywall.RestoreUi.Restoring) return
        _restoreUi.value = com.seldafen.app.paywall.RestoreUi.Restoring
        viewModelScope.launch {
            _restoreUi.value = performRestore()
        }
    }

    /**
     * Moves the flow to [to], resetting every leaf's preview and outcome. The
     * change-number state is reset unless [to] is the change-number leaf; the
     * stale-verify state is always reset.
     */
    fun navigate(to: AccountDestination) {
        destination.value = to
        linkFlow.value = TwoStep.Editing
        pairClaimFlow.value = TwoStep.Editing
        deleteFlow.value = TwoStep.Editing
        createFlow.value = CreateFlow.Idle
        pairMint.value = PairMintState.Idle
        signOutFlow.value = SignOutFlow.Idle
        // Entering the change-number leaf keeps its in-progress state. Going to any other screen
        // clears it.
        if (to != AccountDestination.ChangeNumber) numberChange.reset()
        numberChange.resetStaleVerify()
    }

    /**
     * Signs this device out of the account. A refusal or an unconfirmed end is
     * reported; no-op while already signing out.
     */
    fun signOut() {
        if (signOutFlow.value is SignOutFlow.SigningOut) return
        signOutFlow.value = SignOutFlow.SigningOut
        viewModelScope.launch {
            val end = leave(LeaveKind.SIGN_OUT) { repository.signOut() }
            // A null keepsPremium counts as false.
            signOutFlow.value = when (end) {
                is LeaveEnd.Left -> SignOutFlow.Done(end.keepsPremium == true)
                is LeaveEnd.Refused -> SignOutFlow.Failed(ReasonCopy.of(end.code))
                LeaveEnd.Unconfirmed -> SignOutFlow.Unconfirmed
            }
        }
    }

    /**
     * Runs a leave call and follows the registry's steps. A resend is sent at
     * most once; once the registry says the account is left, its wipes run.
     */
    private suspend fun leave(kind: LeaveKind, send: suspend () -> LeaveReply): LeaveEnd {
        var attempt = 1
        var reply = send()
        // The first send counts as attempt 1. The registry may answer differently for attempt 2.
        var step = AppRegistry.accountLeave(kind, attempt, reply.status, reply.body)
        // Each reply goes back to the registry, which picks the next step. Only Left reaches the
        // wipes below; every other exit returns without wiping.
        while (step !is LeaveStep.Left) when (step) {
            is LeaveStep.Refused -> return LeaveEnd.Refused(step.code)
            LeaveStep.Unconfirmed -> return LeaveEnd.Unconfirmed
            is LeaveStep.Resend -> {
                // Only one resend is allowed.
                if (attempt >= 2) return LeaveEnd.Unconfirmed
                // The 1_000L makes the product a Long. For example, afterSecs = 3 waits 3_000 ms
                // before the second send.
                delay(step.afterSecs * 1_000L)
                reply = send()
                // This marks the second and last attempt. A further Resend step then ends
                // Unconfirmed at the check above.
                attempt = 2
                step = AppRegistry.accountLeave(kind, attempt, reply.status, reply.body)
            }
            LeaveStep.ReadMe -> {
                // Ask whether the device is still linked and let the registry decide.
                val linked = repository.meLinked()
                // The registry decides again from the linked answer alone, and the loop then acts
                // on that step.
                step = AppRegistry.accountLeave(kind, linked)
            }
            is LeaveStep.Left -> Unit
        }
        // The wipes finish before Left is returned, so callers report the leave only after local
        // state is cleared.
        wipe(step.wipes)
        return LeaveEnd.Left(step.keepsPremium)
    }

    /**
     * Clears what a leave takes with it, one registry wipe word at a time, then
     * re-syncs the entitlement. "dial_memory" needs nothing here; an unknown
     * word is logged and skipped.
     */
    private suspend fun wipe(words: List<String>) {
        // Words run in the order the registry gives. "number" clears both the store and the flow,
        // so the screen drops the number at once.
        for (w in words) when (w) {
            "number" -> { numberStore.clear(); storedNumber.value = null }
            "tier" -> entitlementStore.forgetTier()
            "carrier_memory" -> wipeCarrierMemory()
            "mesh" -> leaveMesh()
            "ip" -> wipeIp()
            "session" -> endSession()
            "ask_transcript" -> clearAskTranscript()
            "vouchers" -> wipeVouchers()
            "dial_memory" -> Unit
            else -> Timber.tag("AccountLeave").w("leave: a wipe word this build does not know")
        }
        // This also runs when the word list is empty, so every completed leave re-syncs the
        // entitlement.
        entitlementStore.accountChanged()
        entitlementStore.refresh(force = true)
    }

    /** Re-fetches the entitlement, forcing a refresh. */
    fun retryEntitlement() {
        viewModelScope.launch { entitlementStore.refresh(force = true) }
    }

    /**
     * Starts the account→device pairing via [AccountRepository.pairStart] and
     * shows the minted code. No-op when linked or while already minting.
     */
    fun mintPairingCode() {
        // This reads the presented state, not isLinked(). An account shown as linked never mints a
        // code.
        if (uiState.value.linked || pairMint.value is PairMintState.Minting) return
        pairMint.value = PairMintState.Minting
        viewModelScope.launch {
            pairMint.value = when (val r = repository.pairStart()) {
                is PairStartResult.Started ->
                    PairMintState.Ready(r.code, r.expiresAtEpochSeconds)
                is PairStartResult.Refused -> PairMintState.Failed(r.entry)
            }
        }
    }

    /**
     * Re-fetches the entitlement while a pairing code is showing, so a
     * completed claim shows up.
     */
    fun pollForClaim() {
        // Polling happens only while a code is showing. In any other state the call does nothing.
        if (pairMint.value !is PairMintState.Ready) return
        retryEntitlement()
    }

    /** Whether the current entitlement snapshot says the account is linked. */
    private fun isLinked(): Boolean =
        entitlementStore.entitlement.value.snapshot?.account?.linked == true

    /**
     * Creates an account, or resumes with the already stored number: a newly
     * created number is persisted, then this device is linked to it.
     */
    fun create() {
        if (createFlow.value is CreateFlow.Creating) return
        createFlow.value = CreateFlow.Creating
        viewModelScope.launch {
            val stored = numberStore.load()
            // A stored number means an earlier create already succeeded, so that number is linked
            // again instead of making a new account.
            if (stored != null) {
                createFlow.value = linkAfterCreate(stored, resumed = true)
                return@launch
            }
            createFlow.value = when (val r = repository.create()) {
                is CreateResult.Created -> {
                    // The number is persisted before the link call. A refused or unconfirmed link
                    // then leaves it stored, and the next create() resumes with it instead of
                    // creating another account.
                    numberStore.save(r.accountNumber)
                    storedNumber.value = r.accountNumber
                    linkAfterCreate(r.accountNumber, resumed = false)
                }
                is CreateResult.Refused -> CreateFlow.Failed(r.entry)
                CreateResult.Unconfirmed -> CreateFlow.Unconfirmed
            }
        }
    }

    /**
     * Links this device to the created (or resumed) [number]. A refused resumed
     * link forgets the stored number when the account is unknown.
     */
    private suspend fun linkAfterCreate(number: String, resumed: Boolean): CreateFlow =
        when (val link = repository.linkCommit(number)) {
            is LinkCommit.Done -> {
                // Re-sync the entitlement now that the device is linked.
                entitlementStore.accountChanged()
                entitlementStore.refresh(force = true)
                CreateFlow.Created(number)
            }
            is LinkCommit.Refused -> {
                // Only a resumed number can be forgotten. A just-created number is kept even if
                // its link is refused.
                if (resumed) forgetDeleted(link)
                CreateFlow.Failed(link.entry)
            }
            LinkCommit.Unconfirmed -> CreateFlow.Unconfirmed
        }

    /** Forgets the stored number when the server does not know the account. */
    private suspend fun forgetDeleted(link: LinkCommit.Refused) {
        // Only an unknown-account refusal clears the number. Any other refusal keeps it for a
        // later try.
        if (link.code == ReasonCode.CP_ACCOUNT_UNKNOWN) {
            numberStore.clear(); storedNumber.value = null
        }
    }

    /**
     * Re-links this device to the stored number when the entitlement says it is
     * not linked, then re-syncs. A number the server does not know is forgotten.
     */
    private suspend fun repairLinkIfNeeded() {
        // Without a stored number there is nothing to repair.
        val stored = storedNumber.value ?: return
        // An already linked device needs no repair.
        if (isLinked()) return
        when (val link = repository.linkCommit(stored)) {
            is LinkCommit.Done -> {
                entitlementStore.accountChanged()
                entitlementStore.refresh(force = true)
            }
            is LinkCommit.Refused -> forgetDeleted(link)
            LinkCommit.Unconfirmed -> Unit   // stored number kept
        }
    }

    /**
     * Previews linking this device to an account number. The input is
     * normalised first; an invalid number fails at once with the "not
     * recognised" copy, otherwise [AccountRepository.linkPreview] runs.
     */
    fun previewLink(rawInput: String) {
        val normalized = AccountNumber.normalize(rawInput)
        // An invalid number fails before any network call, using the unknown-account copy.
        if (!AccountNumber.isValid(normalized)) {
            linkFlow.value = TwoStep.Failed(
                LinkRefusalCopy.entry(ReasonCode.CP_ACCOUNT_UNKNOWN, null, null, null, null, null, null),
            )
            return
        }
        linkFlow.value = TwoStep.PreviewLoading
        viewModelScope.launch {
            linkFlow.value = when (val p = repository.linkPreview(normalized)) {
                is LinkPreview.Ready -> TwoStep.PreviewReady(p)
                is LinkPreview.Refused -> TwoStep.Failed(p.entry)
            }
        }
    }

    /** Commit the full link after a clean preview + confirmation. */
    fun confirmLink(rawInput: String, releaseDeviceRef: String? = null) {
        // Only a showing preview can be committed. Taps while loading, committing or after a
        // failure are ignored.
        val ready = linkFlow.value as? TwoStep.PreviewReady ?: return
        // A dead-end preview cannot be committed.
        if (ready.preview.isDeadEnd) return
        // The commit uses the input as passed now, normalised again, not the number the preview
        // was made for.
        val normalized = AccountNumber.normalize(rawInput)
        linkFlow.value = TwoStep.Committing
        viewModelScope.launch {
            when (val link = repository.linkCommit(normalized, releaseDeviceRef)) {
                is LinkCommit.Refused -> linkFlow.value = TwoStep.Failed(link.entry)
                LinkCommit.Unconfirmed -> linkFlow.value = TwoStep.Unconfirmed
                is LinkCommit.Done -> {
                    // Keep the linked number locally, then re-sync the entitlement.
                    numberStore.save(normalized); storedNumber.value = normalized
                    // Committed is published only after the forced refresh returns, so the done
                    // screen sees the new entitlement.
                    entitlementStore.accountChanged()
                    entitlementStore.refresh(force = true)
                    linkFlow.value = TwoStep.Committed(link)
                }
            }
        }
    }

    /**
     * Preview a pairing claim by the typed code, normalised through
     * [AppRegistry.pairCode].
     */
    fun previewPairClaim(typed: String) {
        // Preview and commit both pass the typed text through the same pairCode normalisation, so
        // the same input sends the same code.
        val code = AppRegistry.pairCode(typed).text
        pairClaimFlow.value = TwoStep.PreviewLoading
        viewModelScope.launch {
            pairClaimFlow.value = when (val p = repository.pairClaimPreview(code)) {
                is LinkPreview.Ready -> TwoStep.PreviewReady(p)
                is LinkPreview.Refused -> TwoStep.Failed(p.entry)
            }
        }
    }

    /** Commit the Pair claim after a clean preview + confirmation. */
    fun confirmPairClaim(typed: String, releaseDeviceRef: String? = null) {
        val ready = pairClaimFlow.value as? TwoStep.PreviewReady ?: return
        if (ready.preview.isDeadEnd) return
        val code = AppRegistry.pairCode(typed).text
        pairClaimFlow.value = TwoStep.Committing
        viewModelScope.launch {
            when (val claim = repository.pairClaimCommit(code, releaseDeviceRef)) {
                is LinkCommit.Refused -> pairClaimFlow.value = TwoStep.Failed(claim.entry)
                LinkCommit.Unconfirmed -> pairClaimFlow.value = TwoStep.Unconfirmed
                is LinkCommit.Done -> {
                    // Unlike a number link, a pair claim stores no account number here.
                    entitlementStore.accountChanged()
                    entitlementStore.refresh(force = true)
                    pairClaimFlow.value = TwoStep.Committed(claim)
                }
            }
        }
    }

    /**
     * Preview deleting the account the typed number names. An invalid number
     * fails at once with the bad-request copy.
     */
    fun previewDelete(rawInput: String) {
        val normalized = AccountNumber.normalize(rawInput)
        if (!AccountNumber.isValid(normalized)) {
            // For an invalid number, delete uses the bad-request copy, unlike previewLink.
            deleteFlow.value = TwoStep.Failed(ReasonCopy.of(ReasonCode.CP_BAD_REQUEST))
            return
        }
        deleteFlow.value = TwoStep.PreviewLoading
        viewModelScope.launch {
            deleteFlow.value = when (val p = repository.deletePreview(normalized)) {
                is DeletePreview.Ready -> TwoStep.PreviewReady(p)
                is DeletePreview.Refused -> TwoStep.Failed(p.entry)
            }
        }
    }

    /**
     * Confirm deletion of the account [accountNumber]. Runs only while the
     * preview is showing and [typedConfirmation] normalises to [accountNumber].
     */
    fun confirmDelete(accountNumber: String, typedConfirmation: String) {
        // Only a showing preview can be confirmed. A second tap while Committing is ignored.
        if ((deleteFlow.value as? TwoStep.PreviewReady) == null) return
        // accountNumber must already be in normalised form, or no typed confirmation can match it.
        if (AccountNumber.normalize(typedConfirmation) != accountNumber) return
        deleteFlow.value = TwoStep.Committing
        viewModelScope.launch {
            // Prepare the IP release before the delete; it runs only once the account is gone.
            val relinquishIp = prepareIpRelease()
            val end = leave(LeaveKind.DELETE) { repository.deleteCommit(accountNumber) }
            when (end) {
                is LeaveEnd.Left -> {
                    // Null means there is nothing to release.
                    relinquishIp?.invoke()
                    deleteFlow.value = TwoStep.Committed(DeleteCommit.Done)
                }
                is LeaveEnd.Refused -> deleteFlow.value =
                    TwoStep.Failed(repository.deleteRefusalEntry(end.code))
                LeaveEnd.Unconfirmed -> deleteFlow.value = TwoStep.Unconfirmed
            }
        }
    }
}
