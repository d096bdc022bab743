/*
 * Renders the full IP address screen as one of several stages chosen by IpUi.stage: Home, the
 * setup warning, code import, the connection code and the new-address confirmation. IpScreen
 * collects the view model's state and builds an IpHandlers bundle that maps each button to a view
 * model call or an outer navigation callback. It passes both to IpContent, which picks the stage
 * composable. Home and Actions show a button only when the current IpViewOut has the matching
 * IpAction, and several handlers re-read the view through atTap before acting. The code stage
 * keeps FLAG_SECURE on the window for as long as it is composed.
 */
package com.seldafen.app.account.ip

import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R
import com.seldafen.app.assistant.findActivity
import com.seldafen.app.assistant.findFragmentActivity
import com.seldafen.app.devices.PrivateClipboard
import com.seldafen.app.mesh.MeshQrCode
import kotlinx.coroutines.launch

/**
 * Each of these lambdas renders one string resource as the body of a RowScope slot such as a
 * button.
 */
val ipSetupNewContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_setup_new)) }

val ipSetupCodeContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_setup_code)) }

val ipCopyContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_copy)) }

val ipRenewPremiumContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ip_renew_premium))
}

val ipCodeTitleActionContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ip_code_title_action))
}

val ipNewAddressContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_new_address)) }

val paywallManageSubscriptionContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.paywall_action_manage_subscription))
}

val ipConnectWithoutContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ip_connect_without))
}

val ipSetupNewAltContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ip_setup_new))
}

val ipBackContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_back)) }

/**
 * Unlike its neighbours this one has no RowScope receiver, matching the shape of a text field
 * label slot.
 */
val ipImportLabelContent: @Composable () -> Unit = {
    Text(stringResource(R.string.ip_import_label))
}

val ipImportContinueContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ip_import_continue))
}

val ipBackAltContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_back)) }

val ipCodeTitleActionAltContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ip_code_title_action))
}

val ipCopyAltContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_copy)) }

val ipCodeConfirmContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_code_confirm)) }

val ipCodeSkipContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_code_skip)) }

val ipNewAddressAltContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_new_address)) }

val ipBackThirdContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ip_back)) }

/**
 * The IP address screen. One [IpViewModel] drives every stage; taps that depend
 * on what the view still offers re-read it before acting.
 */
@Composable
fun IpScreen(
    viewModel: IpViewModel,
    onBack: () -> Unit,
    onRenewPremium: () -> Unit,
    onConnectWithout: () -> Unit,
    onNeedAccount: () -> Unit,
    onOpenManage: (String) -> Unit,
) {
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED. Taps
    // whose outcome depends on the view read it again through atTap instead of trusting ui.
    val ui by viewModel.ui.collectAsStateWithLifecycle()
    val stage = ui.stage
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set from the screen-lock gate's callback and cleared when the code is dismissed. It is not
    // keyed on stage, so it survives stage changes until onCodeDone resets it.
    var noScreenLock by remember { mutableStateOf(false) }
    // Keyed on stage, so each new stage starts fresh. A Code stage with first true starts hidden
    // and needs the reveal gate. A Code stage with first false starts revealed. Every other stage
    // yields true, which only CodeStage reads.
    var codeRevealed by remember(stage) { mutableStateOf(stage !is IpStage.Code || !stage.first) }
    // back() runs once when the screen enters composition and again in onDispose when it leaves,
    // so the view model gets the same call at both ends of a visit.
    LaunchedEffect(Unit) { viewModel.back() }
    DisposableEffect(Unit) { onDispose { viewModel.back() } }
    val offer = viewModel.offer
    // Re-reads the view at tap time; true only if it still offers the action.
    val stillOffered: suspend (IpAction) -> Boolean = { action ->
        viewModel.atTap()?.has(action) == true
    }
    // Rebuilt on every recomposition; the lambdas capture the current viewModel, context and
    // coroutine scope.
    val handlers =
        IpHandlers(
            onBack = onBack,
            onSetupNew = viewModel::openSetupNew,
            onImport = viewModel::openImport,
            onConfirmSetupNew = viewModel::confirmSetupNew,
            onSubmitImport = viewModel::submitImport,
            onShowCode = {
                val activity = context.findFragmentActivity()
                activity?.let {
                    // If no FragmentActivity is found from the context, the tap does nothing.
                    // Otherwise showCode runs only from the gate's callback, after noScreenLock is
                    // set from the flag the callback receives.
                    requireIpGate(it) { present ->
                        noScreenLock = present
                        viewModel.showCode()
                    }
                }
            },
            onCodeDone = {
                noScreenLock = false
                viewModel.codeDone()
            },
            onOpenNewAddress = viewModel::openNewAddress,
            onConfirmNewAddress = viewModel::confirmNewAddress,
            onCopy = { value -> PrivateClipboard.copy(context, "", value) },
            onCopyCode = { value -> PrivateClipboard.copy(context, "", value) },
            onRevealCode = {
                val activity = context.findFragmentActivity()
                activity?.let {
                    // Uses the same gate as showing the code, but on success it only flips
                    // codeRevealed. That flag is local to the current Code stage and resets on the
                    // next stage change.
                    requireIpGate(it) { present ->
                        noScreenLock = present
                        codeRevealed = true
                    }
                }
            },
            onConnectWithout = onConnectWithout,
            onRenewPremium = {
                scope.launch {
                    // Re-reads the view and calls the outer onRenewPremium only if RENEW_PREMIUM
                    // is still among its actions; otherwise the tap is dropped.
                    if (viewModel.atTap()?.has(IpAction.RENEW_PREMIUM) == true) onRenewPremium()
                }
            },
            onOpenManage = { _ ->
                scope.launch {
                    // The URL passed by the button is ignored. The manage URL comes from the
                    // freshly read view, and onOpenManage is called only when that view still
                    // offers MANAGE and has a non-null manageUrl.
                    viewModel.atTap()?.takeIf { it.has(IpAction.MANAGE) }?.manageUrl?.let(onOpenManage)
                }
            },
            onNeedAccount = onNeedAccount,
            stillOffered = stillOffered,
        )
    // noScreenLock and codeRevealed live here rather than in IpUi, so they are passed alongside
    // it.
    IpContent(ui, offer, handlers, noScreenLock, codeRevealed)
}

/**
 * Renders one stage from the precomputed [IpUi]. The code stage, and with it the
 * secure window flag ([SecureWindow]), is only composed while it is open.
 */
@Composable
fun IpContent(
    ui: IpUi,
    offer: IpOffer?,
    handlers: IpHandlers,
    noScreenLock: Boolean = false,
    codeRevealed: Boolean = true,
) {
    val stage = ui.stage
    // System back is intercepted on every stage except Home and sent to handlers.onBack; on Home
    // it is left to the enclosing navigation.
    BackHandler(enabled = stage !is IpStage.Home) { handlers.onBack() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .testTag("ip.screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            stringResource(R.string.ip_title),
            modifier = Modifier.semantics { heading() },
            style = MaterialTheme.typography.headlineSmall,
        )
        // The failure line shows above whichever stage is current, not only on Home.
        if (ui.failed) {
            Text(
                stringResource(R.string.ip_step_failed),
                modifier = Modifier.testTag("ip.failed"),
                color = MaterialTheme.colorScheme.error,
            )
        }
        when (stage) {
            IpStage.Home -> Home(ui, offer, handlers)
            // Secondary stages get ui.busy, which disables their confirm buttons while it is true.
            IpStage.SetupWarn -> SetupWarn(ui.busy, handlers)
            is IpStage.ImportCode -> ImportCode(stage.invalid, ui.busy, handlers)
            is IpStage.Code ->
                CodeStage(stage, noScreenLock, codeRevealed, handlers)
            IpStage.NewAddress -> NewAddress(ui.busy, ui.limitAt, handlers)
        }
    }
}

// ----------------------------- Home -----------------------------

@Composable
private fun Home(
    ui: IpUi,
    offer: IpOffer?,
    handlers: IpHandlers,
) {
    // Home shows nothing while there is no view or the view has show false, matching the account
    // row.
    val view = ui.view ?: return
    if (!view.show) return
    // A notice, if any, sits above the state body; Notice itself drops kinds it has no text for.
    ui.notice?.let { Notice(it, view.address, view.city) }
    // Only the note console.privacy gets its own text. Any non-null note, this one included, makes
    // clean false and hides the offer and renew blocks below.
    if (view.note == "console.privacy") {
        Text(stringResource(R.string.ip_console_privacy), modifier = Modifier.testTag("ip.note.privacy"))
    }
    val clean = view.note == null
    when (view.state) {
        IpState.OFFER ->
            if (clean && offer != null) {
                offer.Offer(
                    onNeedAccount = handlers.onNeedAccount,
                    stillOffered = { handlers.stillOffered(IpAction.BUY) },
                )
            }
        IpState.SETUP -> Setup(handlers)
        // CODE_INVALID is the setup body and buttons with an error line above them.
        IpState.CODE_INVALID -> {
            Text(stringResource(R.string.ip_code_invalid), modifier = Modifier.testTag("ip.state.code_invalid"), color = MaterialTheme.colorScheme.error)
            Setup(handlers)
        }
        // Both states share the address card; Address itself tells ENDING from ACTIVE.
        IpState.ACTIVE, IpState.ENDING -> Address(view, offer, handlers)
        IpState.LAPSED -> {
            Text(
                stringResource(R.string.ip_lapsed, ipDate(view.endsAt ?: 0)),
                modifier = Modifier.testTag("ip.state.lapsed"),
            )
            // A lapsed address can be bought again only when the view lists BUY, no note is
            // present and an offer exists. The tap re-checks BUY through stillOffered.
            if (view.has(IpAction.BUY) && clean && offer != null) {
                offer.Renew(
                    onNeedAccount = handlers.onNeedAccount,
                    stillOffered = { handlers.stillOffered(IpAction.BUY) },
                )
            }
        }
        // The remaining states are each one status line plus whatever Actions the view lists.
        IpState.NEEDS_PREMIUM -> {
            Text(stringResource(R.string.ip_needs_premium), modifier = Modifier.testTag("ip.state.needs_premium"))
            Actions(view, handlers)
        }
        IpState.LIMIT -> {
            // As in ipStatusLine, a missing nextNewAt is passed on as 0.
            Text(
                stringResource(R.string.ip_limit, ipDate(view.nextNewAt ?: 0)),
                modifier = Modifier.testTag("ip.state.limit"),
            )
            Actions(view, handlers)
        }
        IpState.NEEDS_NEW -> {
            Text(stringResource(R.string.ip_needs_new), modifier = Modifier.testTag("ip.state.needs_new"))
            Actions(view, handlers)
        }
        IpState.IN_USE -> {
            Text(stringResource(R.string.ip_in_use), modifier = Modifier.testTag("ip.state.in_use"))
            Actions(view, handlers)
        }
        IpState.UNAVAILABLE -> {
            Text(stringResource(R.string.ip_unavailable), modifier = Modifier.testTag("ip.state.unavailable"))
            Actions(view, handlers)
        }
        IpState.WITHDRAWN -> {
            Text(stringResource(R.string.ip_withdrawn), modifier = Modifier.testTag("ip.state.withdrawn"))
            Actions(view, handlers)
        }
    }
}

/** Change / release / pool-ending notice. */
@Composable
private fun Notice(
    notice: IpNotice,
    address: String?,
    city: String?,
) {
    // Each kind needs its own data: changed and released need an address, and ending needs
    // notice.at. A missing field or an unknown kind gives null, and the elvis return skips the
    // card entirely. Example: kind ending with at set and a blank city uses the plain pool-ending
    // text.
    val message =
        when (notice.kind) {
            "changed" -> address?.let { stringResource(R.string.ip_changed, it) }
            "released" -> address?.let { stringResource(R.string.ip_released, it) }
            "ending" -> notice.at?.let {
                if (!city.isNullOrBlank()) {
                    stringResource(R.string.ip_pool_ending, city, ipDate(it))
                } else {
                    stringResource(R.string.ip_pool_ending_plain, ipDate(it))
                }
            }
            else -> null
        } ?: return
    // The test tag carries the kind, for example ip.notice.changed.
    Card(modifier = Modifier.fillMaxWidth().testTag("ip.notice.${notice.kind}")) {
        Text(message, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun Setup(handlers: IpHandlers) {
    Text(stringResource(R.string.ip_setup_body), modifier = Modifier.testTag("ip.state.setup"))
    Button(
        onClick = handlers.onSetupNew,
        modifier = Modifier.fillMaxWidth().testTag("ip.setup.new"),
    ) { Text(stringResource(R.string.ip_setup_new)) }
    OutlinedButton(
        onClick = handlers.onImport,
        modifier = Modifier.fillMaxWidth().testTag("ip.setup.code"),
    ) { Text(stringResource(R.string.ip_setup_code)) }
}

/** The active address card plus the state-specific actions beneath it. */
@Composable
private fun Address(
    out: IpViewOut,
    offer: IpOffer?,
    handlers: IpHandlers,
) {
    Card(modifier = Modifier.fillMaxWidth().testTag("ip.card")) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A blank city is treated like a missing one and shows no city line.
            out.city?.takeIf { it.isNotBlank() }?.let {
                Text(stringResource(R.string.ip_row_city, it), style = MaterialTheme.typography.labelLarge)
            }
            out.address?.let {
                Text(
                    it,
                    modifier = Modifier.testTag("ip.address"),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            Text(stringResource(R.string.ip_card_note), style = MaterialTheme.typography.bodyMedium)
            // Copy needs both the COPY action and an address; IpScreen copies it through
            // PrivateClipboard.
            if (out.has(IpAction.COPY) && out.address != null) {
                OutlinedButton(
                    onClick = { handlers.onCopy(out.address) },
                    modifier = Modifier.testTag("ip.copy"),
                ) { Text(stringResource(R.string.ip_copy)) }
            }
        }
    }
    val ending = out.state == IpState.ENDING
    // Computed once for whichever line follows; a missing endsAt is passed on as 0.
    val date = ipDate(out.endsAt ?: 0)
    if (ending) {
        Text(stringResource(R.string.ip_ends, date), modifier = Modifier.testTag("ip.state.ending"))
    } else {
        Text(stringResource(R.string.ip_renews, date), modifier = Modifier.testTag("ip.state.active"))
    }
    // Renewal is offered only while ENDING, with RENEW listed and an offer present. Its tap
    // re-checks RENEW, not BUY.
    if (ending && out.has(IpAction.RENEW) && offer != null) {
        offer.Renew(
            onNeedAccount = handlers.onNeedAccount,
            stillOffered = { handlers.stillOffered(IpAction.RENEW) },
        )
    }
    // Actions follows for both ACTIVE and ENDING, so the card area can also carry show-code,
    // new-address, manage and similar buttons.
    Actions(out, handlers)
}

/** The actions the view currently offers. */
@Composable
private fun Actions(
    out: IpViewOut,
    handlers: IpHandlers,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each button maps to one IpAction; several may show at once, always in this order.
        if (out.has(IpAction.RENEW_PREMIUM)) {
            Button(
                onClick = handlers.onRenewPremium,
                modifier = Modifier.fillMaxWidth().testTag("ip.renewPremium"),
            ) { Text(stringResource(R.string.ip_renew_premium)) }
        }
        if (out.has(IpAction.SHOW_CODE)) {
            OutlinedButton(
                onClick = handlers.onShowCode,
                modifier = Modifier.fillMaxWidth().testTag("ip.showCode"),
            ) { Text(stringResource(R.string.ip_code_title_action)) }
        }
        if (out.has(IpAction.NEW_ADDRESS)) {
            OutlinedButton(
                onClick = handlers.onOpenNewAddress,
                modifier = Modifier.fillMaxWidth().testTag("ip.newAddress"),
            ) { Text(stringResource(R.string.ip_new_address)) }
        }
        val manage = out.manageUrl
        // Manage needs a non-null manageUrl as well as the action. IpScreen's handler ignores the
        // URL passed here and reads it again at tap time.
        if (out.has(IpAction.MANAGE) && manage != null) {
            TextButton(
                onClick = { handlers.onOpenManage(manage) },
                modifier = Modifier.testTag("ip.manage"),
            ) { Text(stringResource(R.string.paywall_action_manage_subscription)) }
        }
        if (out.has(IpAction.CONNECT_WITHOUT)) {
            TextButton(
                onClick = handlers.onConnectWithout,
                modifier = Modifier.testTag("ip.connectWithout"),
            ) { Text(stringResource(R.string.ip_connect_without)) }
        }
    }
}

// ------------------------- Secondary stages -------------------------

/** The warning shown before setting up a new connection. */
@Composable
private fun SetupWarn(
    busy: Boolean,
    handlers: IpHandlers,
) {
    Text(stringResource(R.string.ip_setup_new_warn), modifier = Modifier.testTag("ip.warn"))
    // Disabled while busy so the confirmation cannot be sent twice.
    Button(
        onClick = handlers.onConfirmSetupNew,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth().testTag("ip.warn.confirm"),
    ) { Text(stringResource(R.string.ip_setup_new)) }
    TextButton(onClick = handlers.onBack, modifier = Modifier.testTag("ip.back")) {
        Text(stringResource(R.string.ip_back))
    }
}

/** The import-code entry. */
@Composable
private fun ImportCode(
    invalid: Boolean,
    busy: Boolean,
    handlers: IpHandlers,
) {
    // Remembered at this call site, so leaving ImportCode and returning starts empty. A new
    // ImportCode stage with invalid set still composes here, so the typed text survives a rejected
    // submit.
    var code by remember { mutableStateOf("") }
    // Uppercase capitalization, no autocorrect and an ASCII keyboard suit typing a code. Nothing
    // here normalizes the text, so it is submitted as typed.
    OutlinedTextField(
        value = code,
        onValueChange = { code = it },
        modifier = Modifier.fillMaxWidth().testTag("ip.import.field"),
        label = { Text(stringResource(R.string.ip_import_label)) },
        isError = invalid,
        keyboardOptions =
            KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Ascii,
            ),
        singleLine = true,
    )
    if (invalid) {
        Text(
            stringResource(R.string.ip_code_invalid),
            modifier = Modifier.testTag("ip.import.invalid"),
            color = MaterialTheme.colorScheme.error,
        )
    }
    // Submit stays disabled while busy or while the field is empty or whitespace only.
    Button(
        onClick = { handlers.onSubmitImport(code) },
        enabled = !busy && code.isNotBlank(),
        modifier = Modifier.fillMaxWidth().testTag("ip.import.submit"),
    ) { Text(stringResource(R.string.ip_import_continue)) }
    TextButton(onClick = handlers.onBack, modifier = Modifier.testTag("ip.back")) {
        Text(stringResource(R.string.ip_back))
    }
}

/**
 * The connection code: hidden behind a reveal button until the gate passes,
 * then the code itself, the copy action, its QR from [MeshQrCode] and the
 * done / skip actions.
 */
@Composable
private fun CodeStage(
    code: IpStage.Code,
    noScreenLock: Boolean,
    codeRevealed: Boolean,
    handlers: IpHandlers,
) {
    // SecureWindow is composed before the early return, so capture protection is on even while the
    // code is still hidden.
    SecureWindow()
    Text(stringResource(R.string.ip_code_title), modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.ip_code_body))
    // Until revealed, only the title, body and reveal button show; the code, copy, QR and done
    // actions are not composed.
    if (!codeRevealed) {
        Button(
            onClick = handlers.onRevealCode,
            modifier = Modifier.fillMaxWidth().testTag("ip.code.reveal"),
        ) { Text(stringResource(R.string.ip_code_title_action)) }
        return
    }
    // noScreenLock comes from the gate's callback in IpScreen and adds a warning above the code.
    if (noScreenLock) {
        Text(stringResource(R.string.ip_gate_none), modifier = Modifier.testTag("ip.noLock"), color = MaterialTheme.colorScheme.error)
    }
    Text(code.code, modifier = Modifier.testTag("ip.code"), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.titleLarge)
    OutlinedButton(onClick = { handlers.onCopyCode(code.code) }, modifier = Modifier.testTag("ip.code.copy")) {
        Text(stringResource(R.string.ip_copy))
    }
    // The QR is capped at 240 dp wide.
    MeshQrCode(code.qr, modifier = Modifier.widthIn(max = 240.dp).testTag("ip.qr"))
    Button(onClick = handlers.onCodeDone, modifier = Modifier.fillMaxWidth().testTag("ip.code.done")) {
        Text(stringResource(R.string.ip_code_confirm))
    }
    // Skip appears only on the first showing and calls the same onCodeDone as the confirm button.
    if (code.first) {
        TextButton(onClick = handlers.onCodeDone, modifier = Modifier.testTag("ip.code.skip")) {
            Text(stringResource(R.string.ip_code_skip))
        }
    }
}

/** Keeps the window's screen-capture protection on while the code is shown. */
@Composable
private fun SecureWindow() {
    // When findActivity yields null, both adding and clearing the flag are skipped.
    val activity = LocalContext.current.findActivity()
    // Keyed on activity: if the activity changes, the flag is cleared on the old window and added
    // on the new one. Leaving the Code stage disposes the effect and clears FLAG_SECURE.
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }
}

/** The warning and confirmation before getting a new address. */
@Composable
private fun NewAddress(
    busy: Boolean,
    limitAt: Long?,
    handlers: IpHandlers,
) {
    // lost starts false each time this stage is composed and is the only argument passed to
    // onConfirmNewAddress.
    var lost by remember { mutableStateOf(false) }
    Text(stringResource(R.string.ip_new_address), modifier = Modifier.semantics { heading() }, style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.ip_new_address_body))
    // When limitAt is set, the limit date line shows above the checkbox.
    limitAt?.let { Text(stringResource(R.string.ip_limit, ipDate(it)), modifier = Modifier.testTag("ip.state.limit")) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = lost, onCheckedChange = { lost = it }, modifier = Modifier.testTag("ip.lost"))
        Text(stringResource(R.string.ip_new_address_lost))
    }
    // Disabled while busy; lost is read at tap time, so the checkbox state at that moment is what
    // gets sent.
    Button(
        onClick = { handlers.onConfirmNewAddress(lost) },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth().testTag("ip.newAddress.confirm"),
    ) { Text(stringResource(R.string.ip_new_address)) }
    TextButton(onClick = handlers.onBack, modifier = Modifier.testTag("ip.back")) {
        Text(stringResource(R.string.ip_back))
    }
}
