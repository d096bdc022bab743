/*
 * Holds the Ask tab's conversation state as flows and drives the traffic with the assistant
 * server. Typed text passes through the redactor into dispatchSend, which allows one message
 * request at a time and appends the reply or a local notice; failed sends are kept for retry. Card
 * taps go through performAction to AskActionRunner and the executor, may continue in runConfirm,
 * and report back through sendEventNow. Card outcomes live in an in-memory map and are persisted
 * per turn through the transcript store. init reads that store once, and the store's wipe signal
 * resets everything.
 */
package com.seldafen.app.assistant

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldafen.app.R
import com.seldafen.app.connect.ConnectPresenter
import com.seldafen.app.connect.D1_MONEY_CODES
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.l10n.L10n
import com.seldafen.app.paywall.PaywallCatalogState
import com.seldafen.app.registry.AppRegistry
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.TunnelSettings
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 1_800_000 ms is 30 minutes, the same span touchConsentIdleTimer waits before dropping held
 * consent.
 */
private const val CONSENT_IDLE_MILLIS =
    1_800_000L

/**
 * Same id as the e-mail support button that deniedTurn builds.
 */
private const val DENIAL_EMAIL_ACTION_ID =
    "a_email"

/**
 * 1_000 ms, the interval at which live samples liveNow.
 */
private const val LIVE_POLL_MILLIS =
    1_000L

/**
 * Same id as the paywall button that pickNoticeTurn builds.
 */
private const val PICK_PLANS_ACTION_ID =
    "a_plans"

/**
 * 5_000 ms, the bound that loadPlanCatalog places on a catalog load.
 */
private const val PLAN_CATALOG_WAIT_MILLIS =
    5_000L

/**
 * Kinds that performAction runs as write actions. Once such a card has any recorded outcome,
 * further taps are ignored, and AskActionRunner persists STARTED before running and reports the
 * outcome afterwards. Kinds outside the set may run repeatedly and record nothing through the
 * runner.
 */
internal val WRITE_ACTION_KINDS: Set<String> =
    setOf(
        "repair_now",
        "hard_restart",
        "connect",
        "switch_location",
        "disconnect",
        "set_setting",
        "set_multihop",
        "set_access_method",
        "run_mtu_probe",
        "restore_purchases",
    )

/**
 * Lowercase names stored in the transcript and sent to the server. outcomeOfWire reverses this
 * mapping, so each entry here must keep a unique string.
 */
internal fun AskActionOutcome.wire(): String =
    when (this) {
        AskActionOutcome.APPLIED -> "applied"
        AskActionOutcome.STARTED -> "started"
        AskActionOutcome.REFUSED -> "refused"
        AskActionOutcome.CANCELLED -> "cancelled"
    }

// Unknown wire values fall back to STARTED.
internal fun outcomeOfWire(wire: String): AskActionOutcome =
    AskActionOutcome.entries.firstOrNull { it.wire() == wire } ?: AskActionOutcome.STARTED

/**
 * View-model for the Ask tab: owns the visible transcript, the single
 * in-flight send, diagnostics consent and the action cards.
 */
class AskViewModel(
    private val askClient: AskClient,
    internal val actionExecutor: AskActionExecutor,
    internal val transcriptStore: AskTranscriptStore,
    private val clientInfo: () -> AskClientInfo,
    private val snapshotProvider: () -> AppSnapshot,
    val accountNumberProvider: suspend () -> String?,
    private val contextBuilder: suspend () -> AskContextEnvelope = { AskContextFallback().invoke() },
    private val diagProvider: suspend () -> AskDiagSnapshot? = { EmptyFallback<AskDiagSnapshot>().invoke() },
    settingsFlow: Flow<TunnelSettings> = flowOf(TunnelSettings()),
    /** Returns the redacted text and whether anything was removed; null
     *  when the text could not be redacted. */
    private val redactor: (String) -> Pair<String, Boolean>? = { text ->
        AppRegistry.redactAccountNumbers(text)?.let { it.text to it.redacted }
    },
) : ViewModel() {

    // Collected eagerly so that fact can read the latest settings without suspending. Holds
    // default TunnelSettings until the flow first emits.
    private val liveSettings: StateFlow<TunnelSettings> = settingsFlow.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = TunnelSettings(),
    )

    // SENDING while a message request is in flight; dispatchSend drops new sends until this
    // returns to IDLE. Event sends do not check it.
    private val _sendState = MutableStateFlow(AskSendState.IDLE)
    val sendState: StateFlow<AskSendState> = _sendState.asStateFlow()

    // Null after any request that reached the server; set from displayFor when a request did not.
    private val _unreachable = MutableStateFlow<AskUnreachableDisplay?>(null)
    val unreachable: StateFlow<AskUnreachableDisplay?> = _unreachable.asStateFlow()

    // Server replies are only appended here, while locally built turns also go to the store
    // through appendLocal.
    private val _turns = MutableStateFlow<List<AskDisplayTurn>>(emptyList())
    val turns: StateFlow<List<AskDisplayTurn>> = _turns.asStateFlow()

    /** Non-null = a diagnostics snapshot awaiting the owner's consent. */
    private val _diagConsentRequest = MutableStateFlow<AskDiagSnapshot?>(null)
    val diagConsentRequest: StateFlow<AskDiagSnapshot?> = _diagConsentRequest.asStateFlow()

    /** The session is currently sharing diagnostics. */
    private val _consentHeld = MutableStateFlow(false)
    val consentHeld: StateFlow<Boolean> = _consentHeld.asStateFlow()

    /** Ids of action cards whose work is still running. */
    internal val _cardRunning = MutableStateFlow<Set<String>>(emptySet())
    val cardRunning: StateFlow<Set<String>> = _cardRunning.asStateFlow()

    // Buffered one-shot effects for the UI. receiveAsFlow hands each effect to a single collector,
    // and trySend never suspends the caller.
    internal val _effects = Channel<AskActionEffect>(Channel.BUFFERED)
    val effects: Flow<AskActionEffect> = _effects.receiveAsFlow()

    /** A handoff code awaiting the owner's confirmation. */
    private val _handoffPrompt = MutableStateFlow<String?>(null)
    val handoffPrompt: StateFlow<String?> = _handoffPrompt.asStateFlow()

    /** Plan catalog, loaded on demand. */
    private val _planCatalog = MutableStateFlow<PaywallCatalogState>(PaywallCatalogState.Loading)
    val planCatalog: StateFlow<PaywallCatalogState> = _planCatalog.asStateFlow()

    /** Recorded outcome per action card. */
    private val _cardOutcome = MutableStateFlow<Map<String, AskActionOutcome>>(emptyMap())
    val cardOutcome: StateFlow<Map<String, AskActionOutcome>> = _cardOutcome.asStateFlow()

    // Set true together with pendingSend after a Blank or Unreachable result. It is false while a
    // send is in flight and after clearPendingSend.
    private val _canRetry = MutableStateFlow(false)
    val canRetry: StateFlow<Boolean> = _canRetry.asStateFlow()

    /** True once the persisted transcript finished loading. */
    private val _turnsLoaded = MutableStateFlow(false)
    val turnsLoaded: StateFlow<Boolean> = _turnsLoaded.asStateFlow()

    // The pending expiry coroutine; it is cancelled and replaced on every touch, so one timer runs
    // at a time.
    private var consentIdleJob: Job? = null

    // Arguments of the last send that came back Blank or Unreachable, reused by retry.
    private var pendingSend: PendingSend? = null

    // Lets loadPlanCatalog skip a call while a load is still active.
    private var planCatalogJob: Job? = null

    init {
        // Restore the persisted transcript together with its recorded
        // card outcomes.
        viewModelScope.launch {
            // first takes one snapshot, so later store changes are not mirrored here. Outcomes
            // from all turns are flattened into one map. If two turns record the same action id,
            // associate keeps the later one, and unknown strings map to STARTED.
            val persisted = transcriptStore.turns.first()
            _cardOutcome.value = persisted.flatMap { it.outcomes.entries }
                .associate { (id, o) -> id to outcomeOfWire(o) }
            _turns.value = persisted.map(::decode)
            // Set after both the outcomes and the turns are assigned, so an observer waiting on
            // this flag sees both.
            _turnsLoaded.value = true
        }
        // A wipe of the transcript store resets this view-model's state.
        viewModelScope.launch {
            transcriptStore.wiped.collect {
                // Clears in-memory state only. Unlike newConversation, it does not ask the store
                // to start a new conversation.
                resetConversation()
            }
        }
    }

    /** Live status, re-sampled every second. */
    val live: Flow<Live> = flow {
        // Emits liveNow every second for as long as the flow is collected. Because Live is a data
        // class, distinctUntilChanged passes on only samples that differ from the previous one.
        while (true) {
            emit(liveNow())
            delay(1000L)
        }
    }.distinctUntilChanged()

    data class Live(
        val entitled: Boolean,
        val tier: Tier,
        val locationId: String?,
        val connectionSummary: String,
    )

    // Starts a load only when the catalog is still Loading or the last load ended in
    // BillingUnavailable. A failed load can therefore be retried, while a catalog already shown is
    // kept.
    fun loadPlanCatalog() {
        val current = _planCatalog.value
        if (current !is PaywallCatalogState.Loading &&
            current != PaywallCatalogState.NothingToSell.BillingUnavailable
        ) {
            return
        }
        // Drops repeat calls while a load is running.
        if (planCatalogJob?.isActive == true) return
        planCatalogJob = viewModelScope.launch {
            // withTimeoutOrNull yields null if the load takes over 5_000 ms, and null is stored as
            // BillingUnavailable. A load that finishes in 3 s stores its own result.
            _planCatalog.value = withTimeoutOrNull(5_000) { PlanCatalogLoader(this@AskViewModel).load() }
                ?: PaywallCatalogState.NothingToSell.BillingUnavailable
        }
    }

    fun offerHandoff(code: String) {
        _handoffPrompt.value = code
    }

    fun dismissHandoff() {
        _handoffPrompt.value = null
    }

    fun confirmHandoff() {
        // Clearing the prompt before sending makes a second tap find null and return. The empty
        // text passes dispatchSend's blank check only because a handoff code is set, and the
        // bubble shows the code itself.
        val code = _handoffPrompt.value ?: return
        _handoffPrompt.value = null
        sendText("", handoffCode = code, displayText = code)
    }

    internal fun markOutcome(actionId: String, outcome: AskActionOutcome) {
        // The in-memory map updates at once. The store write happens only when turnIdFor finds the
        // owning turn; otherwise the outcome lives in memory only.
        _cardOutcome.value = _cardOutcome.value + (actionId to outcome)
        val turnId = turnIdFor(actionId) ?: return
        viewModelScope.launch { transcriptStore.recordOutcome(turnId, actionId, outcome.wire()) }
    }

    /** The diagnostics request card has no action entry: it belongs to the
     *  newest turn carrying a DiagRequest block without an action id. */
    private fun turnIdFor(actionId: String): String? {
        // Prefers the first assistant turn whose actions map holds the id. Only the pseudo-id
        // "__diag_request__" falls back to the newest turn with an unattached DiagRequest block;
        // any other unknown id yields null.
        val responses = _turns.value.filterIsInstance<AskDisplayTurn.Assistant>().map { it.response }
        val response = responses.firstOrNull { actionId in it.actions }
            ?: responses.lastOrNull { candidate ->
                actionId == "__diag_request__" &&
                    candidate.blocks.any { it is AskBlock.DiagRequest && it.actionId == null }
            }
        return response?.turnId
    }

    private fun appendLocal(turn: AskDisplayTurn.Assistant) {
        // The list updates synchronously. The store write runs later in its own coroutine, encoded
        // with AskJson.
        _turns.value = _turns.value + turn
        viewModelScope.launch {
            transcriptStore.recordLocalTurn(
                AskJson.encodeToString(AskTurnResponse.serializer(), turn.response),
            )
        }
    }

    fun liveNow(): Live {
        val s = snapshotProvider()
        val word = ConnectPresenter.stateWord(s.connection, false)
        val location = ConnectPresenter.locationSubtitle(
            s.selectedLocation,
            s.connection,
            s.locationsLoading,
        )
        // entitled is true only for an entitled snapshot on the premium tier, and a missing tier
        // reads as FREE. With state word W and location L the summary is "W · L"; a null or blank
        // location leaves just W.
        return Live(
            entitled = s.entitled && s.tier == Tier.PREMIUM,
            tier = s.tier ?: Tier.FREE,
            locationId = s.selectedLocation?.id,
            connectionSummary = if (location.isNullOrBlank()) word else "$word · $location",
        )
    }

    // Serializes the current context envelope with AskJson's settings plus pretty printing,
    // building a new Json instance on each call.
    suspend fun envelopeJson(): String = Json(AskJson) { prettyPrint = true }
        .encodeToString(AskContextEnvelope.serializer(), contextBuilder())

    // Null when the transcript holds no assistant turn.
    fun newestAssistantTurnId(): String? =
        _turns.value.filterIsInstance<AskDisplayTurn.Assistant>().lastOrNull()?.response?.turnId

    // Builds a local assistant turn with a fresh turn id, one INFO notice whose two text fields
    // both carry the text, no actions and zero limits.
    private fun noticeTurn(text: String): AskDisplayTurn.Assistant =
        AskDisplayTurn.Assistant(
            AskTurnResponse(
                v = 1,
                ctx = "",
                turnId = AskClient.newTurnId(),
                mode = AskMode.FULL,
                blocks = listOf(AskBlock.Notice(AskNoticeLevel.INFO, text, text)),
                limits = AskLimitsWire(0, 0),
            ),
        )

    /** The server's denial code → owner copy plus an e-mail-support button. */
    private fun deniedTurn(code: String?): AskDisplayTurn.Assistant {
        val headline = AskRefusalCopy.of(code).headline
        val label = L10n.str(R.string.ask_denial_email_support)
        // The button's id is in the actions map, so performAction can resolve it. email_support is
        // not a write kind, so the button stays usable after a tap.
        return AskDisplayTurn.Assistant(
            AskTurnResponse(
                v = 1,
                ctx = "",
                turnId = AskClient.newTurnId(),
                mode = AskMode.FULL,
                blocks = listOf(
                    AskBlock.Notice(AskNoticeLevel.INFO, headline, headline),
                    AskBlock.Action("a_email", "ask.action.email_support", label, AskActionStyle.SECONDARY, label),
                ),
                actions = mapOf("a_email" to AskAction("email_support")),
                limits = AskLimitsWire(0, 0),
            ),
        )
    }

    /** Local notice for a failed location pick; money codes offer the
     *  paywall to non-entitled users. */
    private fun pickNoticeTurn(code: ReasonCode): AskDisplayTurn.Assistant {
        val live = liveNow()
        val detail = ReasonCopy.detail(code, live.entitled)
        // The paywall button is added only for a money code when the user is not entitled.
        // Otherwise the turn carries the notice alone and an empty actions map.
        val action = code in D1_MONEY_CODES && !live.entitled
        val label = L10n.str(R.string.reason_action_upgrade)
        val blocks = buildList {
            add(AskBlock.Notice(AskNoticeLevel.INFO, detail, detail))
            if (action) add(AskBlock.Action("a_plans", "ask.action.open_paywall", label, AskActionStyle.SECONDARY, label))
        }
        return AskDisplayTurn.Assistant(
            AskTurnResponse(
                v = 1,
                ctx = "",
                turnId = AskClient.newTurnId(),
                mode = AskMode.FULL,
                blocks = blocks,
                actions = if (action) mapOf("a_plans" to AskAction("open_screen", buildJsonObject { put("screen", "paywall") })) else emptyMap(),
                limits = AskLimitsWire(0, 0),
            ),
        )
    }

    // THROTTLED and UNDECODABLE map directly. A transport failure reads as OFFLINE only when the
    // tunnel status is DISCONNECTED, and as CONNECTED_NO_ROAD for any other status.
    private fun displayFor(reason: AskUnreachableReason): AskUnreachableDisplay = when (reason) {
        AskUnreachableReason.THROTTLED -> AskUnreachableDisplay.THROTTLED
        AskUnreachableReason.UNDECODABLE -> AskUnreachableDisplay.SERVER_ERROR
        AskUnreachableReason.TRANSPORT ->
            if (snapshotProvider().status == TunnelHostStatus.DISCONNECTED) {
                AskUnreachableDisplay.OFFLINE
            } else {
                AskUnreachableDisplay.CONNECTED_NO_ROAD
            }
    }

    // User turns with null text become empty bubbles. Assistant turns whose JSON is missing or
    // fails to decode become Unparsed instead of failing the restore, and a missing receipt time
    // becomes 0.
    private fun decode(turn: AskTranscriptTurn): AskDisplayTurn = when (turn.role) {
        AskTranscriptTurn.Role.USER -> AskDisplayTurn.User(turn.text.orEmpty())
        AskTranscriptTurn.Role.ASSISTANT -> {
            val json = turn.responseJson
            val parsed = json?.let {
                runCatching { AskJson.decodeFromString(AskTurnResponse.serializer(), it) }.getOrNull()
            }
            if (parsed != null) {
                AskDisplayTurn.Assistant(parsed, receivedAt = turn.receivedAt ?: 0L, restored = true)
            } else {
                AskDisplayTurn.Unparsed
            }
        }
    }

    /** Re-arms the 30-minute idle expiry of a held diagnostics consent. */
    private fun touchConsentIdleTimer() {
        // Does nothing unless consent is held. Cancelling first makes each call restart the full
        // 30 minutes: consent given at minute 0 and a send at minute 20 expire at minute 50.
        // Expiry only clears the held flag.
        if (!_consentHeld.value) return
        consentIdleJob?.cancel()
        consentIdleJob = viewModelScope.launch {
            delay(30 * 60_000L)
            _consentHeld.value = false
        }
    }

    fun stopSharingDiag() {
        _consentHeld.value = false
        consentIdleJob?.cancel()
        // Also drops any pending failed send and turns retry off.
        clearPendingSend()
    }

    private fun clearPendingSend() {
        pendingSend = null
        _canRetry.value = false
    }

    fun newConversation() {
        // Clears memory at once; the store call runs in its own coroutine.
        resetConversation()
        viewModelScope.launch { transcriptStore.startNewConversation() }
    }

    // Resets conversation-scoped state. The send state, plan catalog and loaded flag are left as
    // they are, and a request already in flight is not cancelled, so its reply is still appended
    // to the emptied list.
    internal fun resetConversation() {
        consentIdleJob?.cancel()
        _consentHeld.value = false
        _unreachable.value = null
        _cardRunning.value = emptySet()
        _diagConsentRequest.value = null
        _handoffPrompt.value = null
        clearPendingSend()
        _cardOutcome.value = emptyMap()
        _turns.value = emptyList()
    }

    // A handoff is sent verbatim; typed text is redacted first, and the
    // send is refused when the redactor cannot process it.
    fun sendText(text: String, handoffCode: String? = null, displayText: String = text): Boolean {
        if (handoffCode != null) {
            // A handoff skips the redactor and always reports success to the caller.
            dispatchSend(text, handoffCode, displayText, appendBubble = true, notifyRedacted = false)
            return true
        }
        val redaction = redactor(text)
        // Nothing is sent and no user bubble appears; only a local notice with the CP_INTERNAL
        // headline is appended, and false is returned.
        if (redaction == null) {
            appendLocal(noticeTurn(ReasonCode.CP_INTERNAL.let { ReasonCopy.of(it).headline }))
            return false
        }
        val (redacted, didRedact) = redaction
        // When the caller gave no separate display text, the bubble shows the redacted form
        // instead of what was typed. A custom display text is shown as given.
        val visible = if (displayText == text) redacted else displayText
        dispatchSend(redacted, null, visible, appendBubble = true, notifyRedacted = didRedact)
        return true
    }

    // The text stored here is already redacted, so a retry never runs the redactor again.
    private data class PendingSend(
        val text: String,
        val handoffCode: String?,
        val displayText: String,
    )

    fun retry() {
        val pending = pendingSend ?: return
        /**
         * appendBubble=false avoids a duplicate user bubble and, through !appendBubble, sends the
         * retry flag as true. The redaction notice is not repeated.
         */
        dispatchSend(
            pending.text,
            pending.handoffCode,
            pending.displayText,
            appendBubble = false,
            notifyRedacted = false,
        )
    }

    private fun dispatchSend(
        text: String,
        handoffCode: String?,
        displayText: String,
        appendBubble: Boolean,
        notifyRedacted: Boolean,
    ) {
        // Blank typed text is dropped. While a send is running, a new one is dropped rather than
        // queued, even though sendText has already returned true.
        if (text.isBlank() && handoffCode == null) return
        if (_sendState.value == AskSendState.SENDING) return
        _sendState.value = AskSendState.SENDING
        _canRetry.value = false
        if (appendBubble) {
            // Typed sends keep the sent, redacted text as the bubble's note; handoff bubbles get
            // none.
            val note = text.takeIf { handoffCode == null && it.isNotBlank() }
            _turns.value = _turns.value + AskDisplayTurn.User(displayText, note)
        }
        if (notifyRedacted) {
            appendLocal(noticeTurn(L10n.str(R.string.ask_redactedNotice)))
        }
        viewModelScope.launch {
            touchConsentIdleTimer()
            val envelope = contextBuilder()
            // Diagnostics go along only if consent is held at the moment the coroutine reaches
            // this line.
            val diag = if (_consentHeld.value) diagProvider() else null
            // A send without a new bubble is a retry.
            when (val result = askClient.sendMessage(
                text,
                clientInfo(),
                envelope,
                diag,
                handoffCode,
                !appendBubble,
            )) {
                is AskSendResult.Success -> {
                    // Any reply, including a denial, clears retry state and the banner.
                    clearPendingSend()
                    _unreachable.value = null
                    _turns.value = _turns.value + AskDisplayTurn.Assistant(result.response)
                }
                is AskSendResult.Denied -> {
                    clearPendingSend()
                    _unreachable.value = null
                    appendLocal(deniedTurn(result.code))
                }
                AskSendResult.Blank -> {
                    // An empty reply keeps the send for retry and shows the generic fallback
                    // notice.
                    pendingSend = PendingSend(text, handoffCode, displayText)
                    _canRetry.value = true
                    _unreachable.value = null
                    appendLocal(noticeTurn(L10n.str(R.string.ask_refusal_fallback_no_code)))
                }
                is AskSendResult.Unreachable -> {
                    // No notice turn is added here; the banner chosen by displayFor carries the
                    // failure.
                    pendingSend = PendingSend(text, handoffCode, displayText)
                    _canRetry.value = true
                    _unreachable.value = displayFor(result.reason)
                }
            }
            // Back to IDLE after every handled result, which lets the next send through.
            _sendState.value = AskSendState.IDLE
        }
    }

    /**
     * Owner taps an action card button. Write actions whose card already
     * has an outcome stay inert.
     */
    fun performAction(actionId: String, activity: Activity?, productId: String? = null) {
        // Finds the first assistant turn that declares this id. An unknown id returns silently
        // without marking anything running.
        val response = _turns.value.filterIsInstance<AskDisplayTurn.Assistant>()
            .map { it.response }
            .firstOrNull { actionId in it.actions }
            ?: return
        val action = response.actions[actionId] ?: return
        val postConfirm = action.kind in WRITE_ACTION_KINDS
        // Only write kinds are blocked by a recorded outcome, and restored outcomes, including
        // STARTED, count too.
        if (postConfirm && actionId in _cardOutcome.value) return
        // Marked before launch so the card shows as running at once. The finally block below
        // removes the id even when the runner throws or is cancelled.
        _cardRunning.value = _cardRunning.value + actionId
        viewModelScope.launch {
            try {
                AskActionRunner(this@AskViewModel, response, actionId, action, activity, productId)
                    .run(postConfirm)
            } finally {
                _cardRunning.value = _cardRunning.value - actionId
            }
        }
    }

    internal suspend fun runConfirm(actionId: String, token: String) {
        // An unreachable server only sets the banner and returns, so no outcome is recorded for
        // the card. EXECUTED maps to APPLIED and any other outcome to REFUSED.
        val done = when (val result = askClient.confirmAction(token)) {
            is AskConfirmResult.Done -> result
            is AskConfirmResult.Unreachable -> {
                _unreachable.value = displayFor(result.reason)
                return
            }
        }
        _unreachable.value = null
        markOutcome(
            actionId,
            if (done.outcome == AskConfirmOutcome.EXECUTED) AskActionOutcome.APPLIED else AskActionOutcome.REFUSED,
        )
        if (done.refreshEntitlement) {
            // runCatching keeps a failed refresh from stopping the turn and the event below.
            runCatching { actionExecutor.refreshEntitlement() }
        }
        val block = done.block
        // A block from the server is shown as its own local turn. Without one, the refusal copy
        // for the code is shown instead.
        val turn = if (block != null) {
            AskDisplayTurn.Assistant(
                AskTurnResponse(
                    v = 1,
                    ctx = "",
                    turnId = AskClient.newTurnId(),
                    mode = AskMode.FULL,
                    blocks = listOf(block),
                    limits = AskLimitsWire(0, 0),
                ),
            )
        } else {
            // Refusal copy is keyed by the code without its "cp." prefix.
            deniedTurn(done.code?.removePrefix("cp."))
        }
        appendLocal(turn)
        // Reported after the local turn is appended, so the server's reply lands below it.
        sendEventNow(AskEvent.ConfirmResult(done.outcome, done.code))
    }

    fun requestDiagConsent() {
        viewModelScope.launch {
            // A null snapshot emits a notice effect instead of opening the consent preview.
            val snapshot = diagProvider()
            if (snapshot == null) {
                _effects.trySend(AskActionEffect.Notice("ask.diag.no_verdict"))
                return@launch
            }
            _diagConsentRequest.value = snapshot
        }
    }

    fun dismissDiagPreview() {
        _diagConsentRequest.value = null
    }

    fun onDiagConsent(accepted: Boolean) {
        _diagConsentRequest.value = null
        // Recorded under the pseudo-id that turnIdFor resolves to the newest unattached
        // DiagRequest turn. Declining tells the server. Accepting sends no event; it only holds
        // consent and arms the 30-minute expiry.
        markOutcome("__diag_request__", if (accepted) AskActionOutcome.APPLIED else AskActionOutcome.CANCELLED)
        if (!accepted) {
            viewModelScope.launch { sendEventNow(AskEvent.DiagDeclined) }
            return
        }
        _consentHeld.value = true
        touchConsentIdleTimer()
    }

    /** Reports [event]; [checkedDiag] overrides the consent-gated diagnostics. */
    internal suspend fun sendEventNow(event: AskEvent, checkedDiag: AskDiagSnapshot? = null) {
        // Touches the idle timer just as a message send does, and checkedDiag is used even when
        // consent is not held. Unlike dispatchSend there is no SENDING guard, and a Blank reply
        // only clears the banner, with no notice or retry.
        touchConsentIdleTimer()
        val envelope = contextBuilder()
        val diag = checkedDiag ?: if (_consentHeld.value) diagProvider() else null
        when (val result = askClient.sendEvent(event, clientInfo(), envelope, diag)) {
            is AskSendResult.Success -> {
                _unreachable.value = null
                _turns.value = _turns.value + AskDisplayTurn.Assistant(result.response)
            }
            is AskSendResult.Denied -> {
                _unreachable.value = null
                appendLocal(deniedTurn(result.code))
            }
            AskSendResult.Blank -> {
                _unreachable.value = null
            }
            is AskSendResult.Unreachable -> {
                _unreachable.value = displayFor(result.reason)
            }
        }
    }

    fun shareDiagnostics(actionId: String) {
        // Ignored when the card already has an outcome or is running.
        if (actionId in _cardOutcome.value || actionId in _cardRunning.value) return
        _cardRunning.value = _cardRunning.value + actionId
        viewModelScope.launch {
            val snapshot = try {
                diagProvider()
            } finally {
                // The running flag clears as soon as the fetch ends, before the outcome and the
                // event.
                _cardRunning.value = _cardRunning.value - actionId
            }
            if (snapshot == null) {
                markOutcome(actionId, AskActionOutcome.REFUSED)
                _effects.trySend(AskActionEffect.Notice("ask.diag.no_verdict"))
                sendEventNow(AskEvent.ActionResult(actionId, AskActionOutcome.REFUSED))
                return@launch
            }
            // Holding consent before sendEventNow lets its timer touch arm the 30-minute expiry.
            // The snapshot itself goes as checkedDiag, so diagProvider is not called a second
            // time.
            _consentHeld.value = true
            markOutcome(actionId, AskActionOutcome.APPLIED)
            sendEventNow(AskEvent.ActionResult(actionId, AskActionOutcome.APPLIED), snapshot)
        }
    }

    fun declineDiagnostics(actionId: String) {
        // No guard here: a later decline overwrites any earlier outcome for this card.
        markOutcome(actionId, AskActionOutcome.CANCELLED)
        viewModelScope.launch {
            sendEventNow(AskEvent.ActionResult(actionId, AskActionOutcome.CANCELLED))
        }
    }

    fun cancelConfirm(actionId: String) {
        // Same overwrite rule as declineDiagnostics; the server gets a CANCELLED action result.
        markOutcome(actionId, AskActionOutcome.CANCELLED)
        viewModelScope.launch {
            sendEventNow(AskEvent.ActionResult(actionId, AskActionOutcome.CANCELLED))
        }
    }

    fun researchWaited(actionId: String) {
        // The first recorded outcome wins, and later waited or cancelled calls are ignored.
        if (actionId in _cardOutcome.value) return
        markOutcome(actionId, AskActionOutcome.APPLIED)
        viewModelScope.launch {
            sendEventNow(AskEvent.ActionResult(actionId, AskActionOutcome.APPLIED))
        }
    }

    fun researchCancelled(actionId: String) {
        if (actionId in _cardOutcome.value) return
        markOutcome(actionId, AskActionOutcome.CANCELLED)
        viewModelScope.launch {
            sendEventNow(AskEvent.ActionResult(actionId, AskActionOutcome.CANCELLED))
        }
    }

    fun switchLocationLocally(catalogId: String) {
        viewModelScope.launch {
            // None of these results is reported to the server. NeedsConsent opens the connect
            // screen and Started needs nothing. Unavailable and UnknownLocation become local
            // notices with fixed reason codes, and Refused with its own code.
            when (val pick = actionExecutor.switchLocationLocally(catalogId)) {
                LocalPick.NeedsConsent -> _effects.trySend(AskActionEffect.OpenAppScreen("connect"))
                LocalPick.Started -> Unit
                LocalPick.Unavailable -> appendLocal(pickNoticeTurn(ReasonCode.CP_UNREACHABLE))
                LocalPick.UnknownLocation -> appendLocal(pickNoticeTurn(ReasonCode.CP_NO_CANDIDATE))
                is LocalPick.Refused -> appendLocal(pickNoticeTurn(pick.code))
            }
        }
    }

    // Reads the snapshot and the latest eagerly collected settings at call time.
    fun fact(key: String): AskFactValue = AskFacts.value(
        key,
        clientInfo(),
        L10n.str(R.string.ask_fact_platform_android),
        snapshotProvider(),
        liveSettings.value,
    )
}
