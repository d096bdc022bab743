/*
 * Routes the account area among its screens and lays out the account home. AccountRoot reads the
 * view model's destination flow and shows exactly one screen for it; screens move between
 * destinations by calling viewModel.navigate. AccountHomeScreen collects the account UI state and
 * restore state, then builds a lazy list of Section cards whose order and presence depend on
 * whether the account is linked, whether the device is a TV, and whether sharing is enabled.
 * Opening devices and fetching the support code both go through a data-use gate, whose overlay
 * replaces the whole home while it is shown.
 */
package com.seldafen.app.account

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R
import com.seldafen.app.account.ip.IpAccountRow
import com.seldafen.app.account.ip.IpScreen
import com.seldafen.app.account.ip.IpViewModel
import com.seldafen.app.connect.rememberDataUseGate
import com.seldafen.app.mesh.MeshCapabilities
import com.seldafen.core.wire.ReasonCode
import timber.log.Timber

/** Keyboard for typing an account number: ASCII, no autocorrect. */
val accountNumberKeyboard = KeyboardOptions(
    capitalization = KeyboardCapitalization.None,
    autoCorrectEnabled = false,
    keyboardType = KeyboardType.Ascii,
)

/**
 * Picks the screen for the current destination. Optional callbacks set to null hide their rows,
 * and onUpgradeForCode falls back to onUpgrade.
 */
@Composable
fun AccountRoot(
    viewModel: AccountViewModel,
    isTv: Boolean = false,
    onOpenDevices: () -> Unit,
    onOpenSettings: () -> Unit,
    onUpgrade: () -> Unit,
    onOpenHelp: () -> Unit = {},
    /** `null` hides the sharing row. */
    onOpenSharing: (() -> Unit)? = null,
    /** Where a data ceiling goes. */
    onUpgradeForCode: (ReasonCode) -> Unit = { onUpgrade() },
    /** Dedicated IP. `null` hides the tile. */
    ip: com.seldafen.app.account.ip.IpViewModel? = null,
    /** Passed on to the dedicated-IP screen. */
    onConnectWithoutIp: () -> Unit = {},
) {
    // Collection follows the lifecycle, so a new destination value recomposes this function and
    // swaps the screen.
    val onPickDestination by viewModel.destination.collectAsStateWithLifecycle()
    when (onPickDestination) {
        AccountDestination.Home -> AccountHomeScreen(
            viewModel = viewModel,
            isTv = isTv,
            onOpenDevices = onOpenDevices,
            onOpenSettings = onOpenSettings,
            onUpgrade = onUpgrade,
            onOpenHelp = onOpenHelp,
            onOpenSharing = onOpenSharing,
            onUpgradeForCode = onUpgradeForCode,
            ip = ip,
        )
        AccountDestination.DedicatedIp -> {
            // The context is read outside the branch so the manage-link callback below can be
            // remembered against it and rebuilt only when the context changes.
            val fromConfirmTap = LocalContext.current
            if (ip != null) {
                // The back handler is installed only while the IP screen is shown, so system back
                // from it returns to Home.
                BackToHome(viewModel)
                // Each callback is remembered against the object it captures, so IpScreen receives
                // the same lambda across recompositions. onNeedAccount switches to Link, and
                // onOpenManage hands its URL to openUrl.
                IpScreen(
                    viewModel = ip,
                    onBack = remember(ip) { { ip.back() } },
                    onRenewPremium = onUpgrade,
                    onConnectWithout = onConnectWithoutIp,
                    onNeedAccount = remember(viewModel) {
                        { viewModel.navigate(AccountDestination.Link) }
                    },
                    onOpenManage = remember(fromConfirmTap) { { url: String -> openUrl(fromConfirmTap, url) } },
                )
            } else {
                // Without an IP model there is no screen to show here; go home.
                LaunchedEffect(Unit) { viewModel.navigate(AccountDestination.Home) }
            }
        }
        // Each remaining destination gets its own screen, which receives only the view model.
        AccountDestination.Create -> CreateAccountScreen(viewModel)
        AccountDestination.Link -> LinkAccountScreen(viewModel)
        AccountDestination.Delete -> DeleteAccountScreen(viewModel)
        AccountDestination.PairClaim -> PairClaimScreen(viewModel)
        AccountDestination.PairMint -> PairMintScreen(viewModel)
        AccountDestination.ChangeNumber -> ChangeNumberScreen(viewModel)
        AccountDestination.EnterNewNumber -> EnterNewNumberScreen(viewModel)
    }
}

/**
 * Card with a title and content. With a trailing slot, the title and trailing content share one
 * row.
 */
@Composable
fun Section(
    title: String,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(Modifier.padding(16.dp)) {
            if (trailing == null) {
                Text(title, style = MaterialTheme.typography.titleMedium)
            } else {
                // Weight 1 lets the title take the leftover width, which keeps the trailing
                // content pinned to the end of the row.
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text(
                        title,
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    trailing()
                }
            }
            // Content sits in its own column, 8dp below the title, whichever title layout was
            // used.
            Column(Modifier.padding(top = 8.dp), content = { content() })
        }
    }
}

/**
 * Scrollable account home. Row order is plan, data allowance, backup route, then identity (if
 * unlinked), subscriptions, notices, connections, dedicated IP, identity (if linked), settings,
 * sharing, support and about.
 */
@Composable
fun AccountHomeScreen(
    viewModel: AccountViewModel,
    isTv: Boolean = false,
    onOpenDevices: () -> Unit,
    onOpenSettings: () -> Unit,
    onUpgrade: () -> Unit,
    onOpenHelp: () -> Unit = {},
    onOpenSharing: (() -> Unit)? = null,
    onUpgradeForCode: (ReasonCode) -> Unit = { onUpgrade() },
    ip: com.seldafen.app.account.ip.IpViewModel? = null,
) {
    // Holds the account UI state that feeds every section below (plan, quota, backup route, linked
    // flag, subscriptions, notices, connections).
    val onEraseRequest by viewModel.uiState.collectAsStateWithLifecycle()
    val ui by viewModel.restoreUi.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The gate is remembered here and shared by the devices and support-code actions.
    val gate = rememberDataUseGate()
    // While the gate has an overlay, only that overlay is drawn and the list is skipped entirely.
    gate.overlay?.let {
        it()
        return
    }
    // Built once so the identity card can be placed at either of two positions. Its devices action
    // runs through the gate instead of directly.
    val identity: @Composable () -> Unit = {
        IdentitySection(
            viewModel,
            onEraseRequest,
            isTv,
            remember(gate, onOpenDevices) { { gate.request(onOpenDevices) } },
        )
    }
    // Sharing availability comes from MeshCapabilities, not from the view model, so it can change
    // independently of the account state.
    val sharingOn by MeshCapabilities.sharingEnabled.collectAsStateWithLifecycle()

    LazyColumn(
        modifier = Modifier.fillMaxWidth().testTag("account.home"),
        contentPadding = PaddingValues(16.dp),
    ) {
        item {
            PlanSectionView(
                plan = onEraseRequest.plan,
                onRetry = remember(viewModel) { viewModel::retryEntitlement },
                onUpgrade = onUpgrade,
                onLinkAccount = remember(viewModel) { { viewModel.navigate(AccountDestination.Link) } },
                context = context,
                restoreUi = ui,
                onRestore = remember(viewModel) { viewModel::restorePurchases },
            )
        }
        item { DataAllowanceSection(onEraseRequest.quota) }
        item {
            // The data meter is shown only when the quota is not empty. Upgrading from this row
            // always passes the allowance-exhausted reason code.
            BackupRouteSection(
                row = onEraseRequest.backupRoute,
                showsDataMeter = onEraseRequest.quota.isNotEmpty(),
                onUpgrade = { onUpgradeForCode(ReasonCode.CP_CDN_ALLOWANCE_EXHAUSTED) },
            )
        }
        // Unlinked accounts see the identity card near the top; linked ones
        // further down.
        if (!onEraseRequest.linked) {
            item { identity() }
        }
        item { SubscriptionsSection(onEraseRequest.subscriptions, context) }
        // Paying twice adds only a plain title line, not a full section.
        if (onEraseRequest.payingTwice) {
            item {
                Text(stringResource(R.string.account_paying_twice_title))
            }
        }
        // The notices card is left out when there are no notices.
        if (onEraseRequest.notices.isNotEmpty()) {
            item { NoticesSection(onEraseRequest.notices) }
        }
        item { ConnectionsSection(onEraseRequest.connections) }
        // No dedicated-IP tile on TV.
        if (ip != null && !isTv) {
            // The tile only changes the destination; AccountRoot then renders IpScreen in place of
            // this home.
            item { IpAccountRow(ip, remember(viewModel) { { viewModel.navigate(AccountDestination.DedicatedIp) } }) }
        }
        if (onEraseRequest.linked) {
            item { identity() }
        }
        item {
            Section(stringResource(R.string.account_section_settings)) {
                TextButton(
                    onClick = onOpenSettings,
                    modifier = Modifier.testTag("account.settings"),
                ) {
                    Text(stringResource(R.string.account_settings_subtitle))
                }
            }
        }
        // The sharing card needs three things: not a TV, sharing enabled, and a callback supplied.
        if (!isTv && sharingOn && onOpenSharing != null) {
            item {
                Section(stringResource(R.string.account_section_sharing)) {
                    TextButton(
                        onClick = onOpenSharing,
                        modifier = Modifier.testTag("account.sharing"),
                    ) {
                        Text(stringResource(R.string.account_sharing_subtitle))
                    }
                }
            }
        }
        item {
            Section(stringResource(R.string.account_section_support)) {
                TextButton(
                    onClick = onOpenHelp,
                    modifier = Modifier.testTag("account.getHelp"),
                ) {
                    Text(stringResource(R.string.account_support_getHelp))
                }
                // The support code is not offered on TV; fetching it goes
                // through the data-use gate.
                if (!isTv) {
                    // supportCode::get is passed as a reference, so it is invoked only when the
                    // gate lets the request through.
                    SupportCodeRow(
                        viewModel,
                        remember(gate, viewModel) { { gate.request(viewModel.supportCode::get) } },
                    )
                }
            }
        }
        item {
            Section(stringResource(R.string.account_section_about)) {
                // Both legal links open through openUrl. Each click lambda is remembered against
                // the context.
                TextButton(onClick = remember(context) {
                    { openUrl(context, "https://vendor.example/legal/terms") }
                }) { Text(stringResource(R.string.account_about_terms)) }
                TextButton(onClick = remember(context) {
                    { openUrl(context, "https://vendor.example/legal/privacy") }
                }) {
                    Text(stringResource(R.string.account_about_privacy))
                }
            }
        }
    }
}

/**
 * Send system back to the account home instead of leaving the account area.
 */
@Composable
fun BackToHome(viewModel: AccountViewModel) {
    // System back returns to the account home.
    BackHandler(
        onBack = remember(viewModel) { { viewModel.navigate(AccountDestination.Home) } }
    )
}

/**
 * Opens [url] in whatever app on the device handles web links.
 */
fun openUrl(context: Context, url: String) {
    // Builds an ACTION_VIEW intent from the parsed URL and lets the system choose which app
    // handles it.
    try {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        )
    } catch (_: ActivityNotFoundException) {
        // Only a missing handler is caught and logged, and the call then returns without opening
        // anything. Any other exception from startActivity propagates to the caller.
        Timber.w("account: nothing on this device opens a link")
    }
}
