/*
 * Turns an assistant AskAction into an AskActionExecution that reports whether the action was
 * applied, started or refused. execute switches on the action's kind string. Tunnel commands go
 * through ActionDispatcher. set_setting goes through settingsUpdate and may trigger a hard
 * restart. Purchase and restore go through BillingRepository. Most other kinds only return an
 * AskActionEffect for the host to carry out. Every refusal is built by refused with a reason
 * string, and dispatcher results pass through fromRouter. switchLocationLocally is a separate
 * entry point that runs a connect while listening to the pickAnswers flow.
 */
package com.seldafen.app.assistant

import com.seldafen.app.shell.SelectedLocation
import com.seldafen.tunnel.identity.CatalogLocation
import android.app.Activity
import com.seldafen.app.billing.BillingRepository
import com.seldafen.app.billing.LaunchResult
import com.seldafen.app.edition.Edition
import com.seldafen.app.l10n.AppLanguage
import com.seldafen.app.paywall.PaywallCatalogState
import com.seldafen.app.registry.SettingsRegistry
import com.seldafen.app.shell.Action
import com.seldafen.app.shell.ActionDispatcher
import com.seldafen.app.shell.Outcome
import com.seldafen.app.tile.HeadlessConnect
import com.seldafen.core.state.TunnelHostStatus
import com.seldafen.core.wire.DNSChoice
import com.seldafen.core.wire.OnDemandSetting
import com.seldafen.core.wire.PortRotationSetting
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.TunnelSettings
import com.seldafen.tunnel.identity.LocationCatalog
import com.seldafen.tunnel.service.TunnelRuntime
import java.net.URI
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.firstOrNull

/** Wait budgets in milliseconds. */
private const val CONNECT_WAIT_MS = 30_000L
private const val PICK_WAIT_MS = 15_000L
/**
 * Store page opened by open_app_update when the build is not direct.
 */
private const val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.seldafen.android"

/** Help-center slugs that stay a web hand-off rather than an in-app screen. */
val WEB_ONLY_HELP_SLUGS: Set<String> = setOf("pricing", "pricing-web", "lost-number")

/** Maps a catalog location to a selection, labelled by its city or, if that is empty, its id. */
internal fun CatalogLocation.toSelectedLocation(): SelectedLocation =
    SelectedLocation(id, city.ifEmpty { id })

/**
 * Each constructor lambda can be replaced in tests. The defaults act as a host with no tunnel:
 * settingsUpdate applies the transform to a fresh TunnelSettings, the two location providers
 * return null, and awaitConnected and isConnected report false. The default connector dispatches
 * Action.Connect and always reports CONNECTED.
 */
class AskActionExecutor(
    private val actionDispatcher: ActionDispatcher,
    private val billingRepository: BillingRepository,
    private val catalogProvider: suspend () -> LocationCatalog?,
    private val tierProvider: () -> Tier,
    private val direct: Boolean = Edition.isDirect,
    private val settingsUpdate: suspend ((TunnelSettings) -> TunnelSettings) -> TunnelSettings =
        { transform -> transform(TunnelSettings()) },
    private val randomPickProvider: suspend (Tier) -> String? = { null },
    private val selectedLocationProvider: suspend () -> SelectedLocation? = { null },
    private val connector: suspend (SelectedLocation) -> HeadlessConnect = { location ->
        actionDispatcher.perform(Action.Connect(location))
        HeadlessConnect.CONNECTED
    },
    private val awaitConnected: suspend (timeoutMillis: Long) -> Boolean = { false },
    private val isConnected: () -> Boolean = { false },
    /**
     * Reason codes answering a consent prompt. [switchLocationLocally] takes
     * the first one emitted within 15 s after a started connect as its
     * refusal.
     */
    internal val pickAnswers: Flow<ReasonCode> = emptyFlow(),
) {
    // A kind not listed is refused "unsupported", and a params accessor returning null is refused
    // "shape". switch_location falls back to default params, and email_support still proceeds
    // without params. Only purchase uses activity, only open_help uses purchaseMode, and only
    // open_paywall uses productId. Example: slug "pricing" with a null mode opens the OFFER
    // paywall. "lost-number" with any mode other than IAP_PLUS_WEB_LINK is refused
    // "purchase_mode". Other slugs open their help URL.
    suspend fun execute(
        action: AskAction,
        activity: Activity? = null,
        purchaseMode: AskPurchaseMode? = null,
        productId: String? = null,
    ): AskActionExecution = when (action.kind) {
        "connect" -> connect()
        "disconnect" -> fromRouter(actionDispatcher.perform(Action.Disconnect))
        "hard_restart" -> fromRouter(actionDispatcher.perform(Action.HardRestart))
        "repair_now" -> fromRouter(actionDispatcher.perform(Action.RepairNow))
        "set_setting" -> action.setSettingParams()?.let { setSetting(it) }
            ?: refused("shape")
        "switch_location" ->
            switchLocation(action.switchLocationParams() ?: AskSwitchLocationParams())
        "open_help" -> action.openHelpParams()?.let { help ->
            when {
                // Without a purchase mode, pricing opens the in-app offer.
                help.slug == "pricing" && purchaseMode == null ->
                    AskActionExecution(
                        AskActionOutcome.STARTED,
                        effect = AskActionEffect.OpenPaywall(AskPaywallVariant.OFFER),
                    )
                // Web-only help pages need the IAP-plus-web-link purchase mode.
                help.slug in WEB_ONLY_HELP_SLUGS && purchaseMode != AskPurchaseMode.IAP_PLUS_WEB_LINK ->
                    refused("purchase_mode")
                else -> AskActionExecution(
                    AskActionOutcome.STARTED,
                    effect = AskActionEffect.OpenUrl(helpUrl(help.slug)),
                )
            }
        } ?: refused("shape")
        "open_screen" -> action.openScreenParams()?.let { openScreen(it.screen) }
            ?: refused("shape")
        "purchase" -> action.purchaseParams()?.let { purchase(it, activity) }
            ?: refused("shape")
        "restore_purchases" -> restorePurchases()
        "open_paywall" -> action.openPaywallParams()?.let {
            // productId comes from the execute argument, not from the action's params.
            AskActionExecution(
                AskActionOutcome.STARTED,
                effect = AskActionEffect.OpenPaywall(it.variant, productId),
            )
        } ?: refused("shape")
        "open_manage_subscription" -> action.openManageSubscriptionParams()?.let {
            // The parsed host must be in ASK_MANAGE_SUBSCRIPTION_HOSTS. Any other URL is refused
            // "host".
            if (hostAllowed(it.url)) {
                AskActionExecution(
                    AskActionOutcome.STARTED,
                    effect = AskActionEffect.OpenUrl(it.url),
                )
            } else {
                refused("host")
            }
        } ?: refused("shape")
        "open_store_refund" -> action.openStoreRefundParams()?.let {
            // This when has no else branch, so it must name every AskStoreKind.
            AskActionExecution(
                AskActionOutcome.STARTED,
                effect = AskActionEffect.OpenUrl(
                    when (it.store) {
                        AskStoreKind.APPLE -> "https://reportaproblem.apple.com"
                        AskStoreKind.GOOGLE -> "https://play.google.com/store/account/subscriptions"
                    },
                ),
            )
        } ?: refused("shape")
        "confirm" -> action.confirmParams()?.let {
            AskActionExecution(
                AskActionOutcome.STARTED,
                effect = AskActionEffect.ConfirmToken(it.token),
            )
        } ?: refused("shape")
        "send_diag" -> AskActionExecution(
            AskActionOutcome.STARTED,
            effect = AskActionEffect.ShowDiagConsent,
        )
        "share_report" -> AskActionExecution(
            AskActionOutcome.STARTED,
            effect = AskActionEffect.OpenAppScreen("diagnostics"),
        )
        "open_app_update" -> AskActionExecution(
            AskActionOutcome.STARTED,
            // Direct builds link the download page; store builds the store page.
            effect = AskActionEffect.OpenUrl(
                if (direct) {
                    Edition.downloadPageUrl()
                } else {
                    PLAY_STORE_URL
                },
            ),
        )
        "show_account_number" -> AskActionExecution(
            AskActionOutcome.STARTED,
            effect = AskActionEffect.RevealAccountNumber,
        )
        "email_support" -> {
            // Params that are missing still produce a mail effect, with a null handoff code and a
            // null summary passed to AskEmailSummary.body.
            val params = action.emailSupportParams()
            AskActionExecution(
                AskActionOutcome.STARTED,
                effect = AskActionEffect.MailtoSupport(
                    params?.handoffCode,
                    AskEmailSummary.body(params?.summary),
                ),
            )
        }
        else -> refused("unsupported")
    }

    // If the tunnel is already connected, this returns APPLIED at once. It refuses with
    // NE_SETTINGS_REJECTED when no location is selected. Otherwise it maps the connector's
    // HeadlessConnect result: permission and tier cases become refusals that carry an app screen
    // for the host to open.
    private suspend fun connect(): AskActionExecution {
        if (isConnected()) return AskActionExecution(AskActionOutcome.APPLIED)
        val selection = selectedLocationProvider()
            ?: return refused(ReasonCode.NE_SETTINGS_REJECTED.id)
        return when (connector(selection)) {
            HeadlessConnect.CONNECTED -> {
                // If awaitConnected returns false within its 30 000 ms budget, the result is
                // STARTED rather than a refusal.
                val applied = awaitConnected(30_000)
                AskActionExecution(
                    if (applied) AskActionOutcome.APPLIED else AskActionOutcome.STARTED,
                )
            }

            // Both consent cases send the user to the connect screen with NE_PERMISSION_DENIED.
            HeadlessConnect.NEEDS_DATA_USE_DISCLOSURE -> AskActionExecution(
                AskActionOutcome.REFUSED,
                ReasonCode.NE_PERMISSION_DENIED.id,
                AskActionEffect.OpenAppScreen("connect"),
            )

            HeadlessConnect.NEEDS_VPN_CONSENT -> AskActionExecution(
                AskActionOutcome.REFUSED,
                ReasonCode.NE_PERMISSION_DENIED.id,
                AskActionEffect.OpenAppScreen("connect"),
            )

            // LOCKED and CHOOSE share CP_TIER_REQUIRED but open different screens: paywall and
            // locations.
            HeadlessConnect.LOCKED -> AskActionExecution(
                AskActionOutcome.REFUSED,
                ReasonCode.CP_TIER_REQUIRED.id,
                AskActionEffect.OpenAppScreen("paywall"),
            )

            HeadlessConnect.CHOOSE -> AskActionExecution(
                AskActionOutcome.REFUSED,
                ReasonCode.CP_TIER_REQUIRED.id,
                AskActionEffect.OpenAppScreen("locations"),
            )
        }
    }

    // The transform is applied through settingsUpdate first. The result is then compared with the
    // running tunnel's settings using SettingsRegistry.pending. A hard restart is dispatched only
    // when the tunnel is CONNECTED, has started settings, and pending is non-empty. Otherwise the
    // result is APPLIED. An unknown key or value is refused before settingsUpdate runs.
    private suspend fun setSetting(params: AskSetSettingParams): AskActionExecution {
        val transform = settingTransform(params) ?: return refused(ReasonCode.NE_SETTINGS_REJECTED.id)
        val candidate = settingsUpdate(transform)
        val running = TunnelRuntime.startedSettings.value
        // Restart a connected tunnel when the new settings leave changes pending against the running ones.
        return if (
            TunnelRuntime.status.value == TunnelHostStatus.CONNECTED &&
            running != null &&
            SettingsRegistry.pending(candidate, running).isNotEmpty()
        ) {
            // The restart's router outcome decides the result. A refused restart therefore reports
            // ne.service_unavailable even though settingsUpdate has already run.
            fromRouter(actionDispatcher.perform(Action.HardRestart))
        } else {
            AskActionExecution(AskActionOutcome.APPLIED)
        }
    }

    // Returns null for any key or value outside these tables, and setSetting refuses that.
    // Matching is exact and case-sensitive. Example: "dns" with "quad9" gives DNSChoice.QUAD9,
    // while "dns" with "Quad9" gives null.
    private fun settingTransform(params: AskSetSettingParams): ((TunnelSettings) -> TunnelSettings)? =
        when (params.key) {
            "on_demand" -> when (params.value) {
                "never" -> { settings -> settings.copy(onDemand = OnDemandSetting.NEVER) }
                "always" -> { settings -> settings.copy(onDemand = OnDemandSetting.ALWAYS) }
                "untrusted_wifi" -> { settings -> settings.copy(onDemand = OnDemandSetting.UNTRUSTED_WIFI) }
                else -> null
            }

            "kill_switch" -> when (params.value) {
                "on" -> { settings -> settings.copy(killSwitch = true) }
                "off" -> { settings -> settings.copy(killSwitch = false) }
                else -> null
            }

            "allow_lan" -> when (params.value) {
                "on" -> { settings -> settings.copy(allowLocalNetwork = true) }
                "off" -> { settings -> settings.copy(allowLocalNetwork = false) }
                else -> null
            }

            "dns" -> when (params.value) {
                "automatic" -> { settings -> settings.copy(dns = DNSChoice.AUTOMATIC) }
                "adguard" -> { settings -> settings.copy(dns = DNSChoice.AD_GUARD) }
                "adguard_family" -> { settings -> settings.copy(dns = DNSChoice.AD_GUARD_FAMILY) }
                "cloudflare_malware" -> { settings -> settings.copy(dns = DNSChoice.CLOUDFLARE_MALWARE) }
                "cloudflare_family" -> { settings -> settings.copy(dns = DNSChoice.CLOUDFLARE_FAMILY) }
                "quad9" -> { settings -> settings.copy(dns = DNSChoice.QUAD9) }
                else -> null
            }

            "rotation" -> when (params.value) {
                "off" -> { settings -> settings.copy(portRotation = PortRotationSetting.OFF) }
                "auto" -> { settings -> settings.copy(portRotation = PortRotationSetting.AUTOMATIC) }
                else -> null
            }

            else -> null
        }

    // Accepts only the BEST_LIVE_IN_TIER strategy with no explicit catalogId. The location id
    // comes from randomPickProvider for the current tier and must exist in the catalog. The
    // connect is sent straight to the dispatcher, so it skips the HeadlessConnect mapping that
    // connect uses.
    private suspend fun switchLocation(
        params: AskSwitchLocationParams,
    ): AskActionExecution {
        if (params.catalogId != null) {
            return refused(ReasonCode.NE_SETTINGS_REJECTED.id)
        }
        if (params.strategy != AskStrategy.BEST_LIVE_IN_TIER) {
            return refused(ReasonCode.NE_SETTINGS_REJECTED.id)
        }
        // A missing catalog, no pick, or a pick absent from the catalog each refuse with
        // ne.service_unavailable.
        val catalog = catalogProvider()
            ?: return refused("ne.service_unavailable")
        val catalogId = randomPickProvider(tierProvider())
            ?: return refused("ne.service_unavailable")
        val location = catalog.locations.firstOrNull { it.id == catalogId }
            ?: return refused("ne.service_unavailable")
        return fromRouter(actionDispatcher.perform(Action.Connect(location.toSelectedLocation())))
    }

    /**
     * Connects to the catalog location [catalogId] through [connector]. If the
     * connect needs consent, is locked or needs a choice, the result is
     * [LocalPick.NeedsConsent]. Once the connect starts, the first
     * [pickAnswers] code within 15 s turns it into a refusal.
     */
    internal suspend fun switchLocationLocally(catalogId: String): LocalPick {
        // A missing catalog gives Unavailable, and an unknown id gives UnknownLocation. Both
        // return before any connect is attempted.
        val catalog = catalogProvider() ?: return LocalPick.Unavailable
        val location = catalog.locations.firstOrNull { it.id == catalogId }
            ?: return LocalPick.UnknownLocation
        // coroutineScope keeps the function from returning until the watcher below has finished or
        // been cancelled.
        return coroutineScope {
            // UNDISPATCHED runs the watcher up to its first suspension before connector is called.
            // It is therefore already collecting pickAnswers when the connect starts. The 15 s
            // window begins here.
            val incident = async(start = CoroutineStart.UNDISPATCHED) {
                // Expiry yields no code, which counts as Started.
                withTimeoutOrNull(15_000) { pickAnswers.firstOrNull() }
            }
            when (connector(location.toSelectedLocation())) {
                HeadlessConnect.CONNECTED -> {
                    // Example: a code emitted 3 s into the window gives Refused with that code. No
                    // code by 15 s gives Started.
                    val rejected = incident.await()
                    if (rejected != null) LocalPick.Refused(rejected) else LocalPick.Started
                }

                HeadlessConnect.NEEDS_DATA_USE_DISCLOSURE,
                HeadlessConnect.NEEDS_VPN_CONSENT,
                HeadlessConnect.LOCKED,
                HeadlessConnect.CHOOSE,
                -> {
                    // Cancelling the watcher lets the scope return now instead of waiting out the
                    // 15 s window.
                    incident.cancel()
                    LocalPick.NeedsConsent
                }
            }
        }
    }

    // Screen names are sorted by explicit lists into in-app screens and OS screens. A name in
    // neither list is refused "unsupported".
    private fun openScreen(screen: String): AskActionExecution = when (screen) {
        "locations", "account", "paywall",
        "diagnostics", "settings", "settings_dns", "settings_kill_switch",
        "settings_split_tunnel",
            -> AskActionExecution(
                AskActionOutcome.STARTED,
                effect = AskActionEffect.OpenAppScreen(screen),
            )

        "os_vpn", "os_battery", "os_network", "os_notifications" ->
            AskActionExecution(
                AskActionOutcome.STARTED,
                effect = AskActionEffect.OpenOsScreen(screen),
            )

        else -> refused("unsupported")
    }

    // Any router refusal is reported as the service being unavailable.
    private fun fromRouter(outcome: Outcome): AskActionExecution = when (outcome) {
        Outcome.Started -> AskActionExecution(AskActionOutcome.STARTED)
        Outcome.Applied -> AskActionExecution(AskActionOutcome.APPLIED)
        is Outcome.Refused -> refused("ne.service_unavailable")
    }

    // Shared builder for every refusal. The reason is either a ReasonCode id or a short literal
    // such as "shape" or "host".
    private fun refused(reason: String): AskActionExecution =
        AskActionExecution(AskActionOutcome.REFUSED, reason)

    /** The live paywall catalog. */
    suspend fun catalog(): PaywallCatalogState = billingRepository.catalog()

    /** Refreshes the purchase ownership state. */
    suspend fun refreshEntitlement() { billingRepository.refreshOwnership() }

    // Any non-null result from refreshOwnership counts as restored. A null result is refused with
    // ne.service_unavailable.
    private suspend fun restorePurchases(): AskActionExecution =
        if (billingRepository.refreshOwnership() != null) {
            AskActionExecution(AskActionOutcome.APPLIED)
        } else {
            refused("ne.service_unavailable")
        }

    // Checks run in order: the rail must be "google", the catalog must be Ready, and productId
    // must match a rung. Each failed check gives its own refusal. With an Activity the billing
    // flow is launched here. Without one, the rung and account id go back to the host as
    // LaunchPurchase.
    private suspend fun purchase(
        params: AskPurchaseParams,
        activity: Activity?,
    ): AskActionExecution {
        // Only the Google rail can be purchased here.
        if (params.rail != "google") return refused("wrong_rail")
        val ready = billingRepository.catalog() as? PaywallCatalogState.Ready
            ?: return refused("billing_unavailable")
        val rung = ready.rungs.firstOrNull { it.productId == params.productId }
            ?: return refused("unknown_product")
        // Without an Activity, the launch is handed to the host as an effect.
        if (activity == null) return AskActionExecution(
            AskActionOutcome.STARTED,
            effect = AskActionEffect.LaunchPurchase(
                rung,
                ready.obfuscatedAccountId,
            ),
        )
        // This method never returns APPLIED. A successful launch is reported as STARTED.
        return when (val result = billingRepository.purchase(activity, rung, ready.obfuscatedAccountId)) {
            // The failure's class name is the refusal reason.
            is LaunchResult.Failed -> refused(result.failure.javaClass.simpleName)

            LaunchResult.Launched -> AskActionExecution(AskActionOutcome.STARTED)
        }
    }

    /** Whether the URL's host is one of the allowed manage-subscription hosts. */
    private fun hostAllowed(url: String): Boolean {
        // A parse error is caught and leaves host null instead of throwing. Hosts are compared
        // exactly, so each subdomain must be listed in the set itself.
        val host = runCatching { URI(url).host }.getOrNull()
        return host in ASK_MANAGE_SUBSCRIPTION_HOSTS
    }

    /** Help page URL in the app's UI locale. */
    private fun helpUrl(slug: String): String =
        "https://help.example/${AppLanguage.uiLocale()}/help/$slug/"

}
