package com.seldafen.app.shell

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.navigation
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.seldafen.app.AppGraph
import com.seldafen.app.R
import com.seldafen.app.account.AccountDestination
import com.seldafen.app.account.AccountRoot
import com.seldafen.app.account.PendingAccountDestination
import com.seldafen.app.assistant.AskEntryBar
import com.seldafen.app.assistant.AskScreen
import com.seldafen.app.assistant.showAskEntry
import com.seldafen.app.connect.ConnectScreen
import com.seldafen.app.connect.ConnectViewModel
import com.seldafen.app.connect.rememberConnectGate
import com.seldafen.app.devices.DeviceDetailScreen
import com.seldafen.app.devices.DeviceDetailTarget
import com.seldafen.app.devices.DevicesScreen
import com.seldafen.app.devices.DevicesViewModel
import com.seldafen.app.diag.DiagnosticReportScreen
import com.seldafen.app.health.HealthScreen
import com.seldafen.app.health.HealthViewModel
import com.seldafen.app.locations.LocationsScreen
import com.seldafen.app.locations.LocationsViewModel
import com.seldafen.app.mesh.MeshAcceptRoute
import com.seldafen.app.mesh.MeshCapabilities
import com.seldafen.app.mesh.MeshDeviceRoute
import com.seldafen.app.mesh.MeshShareRoute
import com.seldafen.app.mesh.MeshSharingScreen
import com.seldafen.app.mesh.MeshViewModel
import com.seldafen.app.paywall.PaywallScreen
import com.seldafen.app.paywall.Upsell
import com.seldafen.app.paywall.UpsellHost
import com.seldafen.app.settings.SettingsScreen
import com.seldafen.app.settings.SettingsViewModel
import com.seldafen.app.update.UpdateBannerHost
import com.seldafen.tunnel.identity.CatalogLocation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The bottom bar: the headline routes, in order. */
internal val phoneTabs: List<Tab> = listOf(
    Tab(Route.CONNECT, R.string.shell_tab_connect, "tab.connect") { Icon(Icons.Filled.PowerSettingsNew, null) },
    Tab(Route.LOCATIONS, R.string.shell_tab_locations, "tab.locations") { Icon(Icons.Filled.Place, null) },
    Tab(Route.DEVICES_GRAPH, R.string.shell_tab_devices, "tab.devices") { Icon(Icons.Filled.Devices, null) },
    Tab(Route.HEALTH, R.string.shell_tab_health, "tab.health") { Icon(Icons.Filled.MonitorHeart, null) },
    Tab(Route.SETTINGS, R.string.shell_tab_settings, "tab.settings") { Icon(Icons.Filled.Settings, null) },
)

/**
 * The phone app: a [NavHost] over [Route] under a bottom bar of [phoneTabs], the Ask entry on the
 * tab routes, the connect gate's overlay and the [UpsellHost]. [openRoute] carries the route an
 * intent asks for; it is opened once the graph is set, then cleared.
 */
@Composable
internal fun PhoneShell(
    graph: AppGraph,
    startRoute: String,
    openRoute: MutableStateFlow<String?>,
) {
    val nav = rememberNavController()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gate = rememberConnectGate()
    // The account screen opens on this destination when it is entered next (paywall sign-in).
    val pendingAccount = remember { PendingAccountDestination() }
    // The settings section an Ask action asked for; the settings screen opens on it and clears it.
    val settingsSection = remember { mutableStateOf<String?>(null) }
    // The reason the paywall opens with, set by whoever opens it.
    val paywallReason = remember { mutableStateOf<String?>(null) }
    val openPaywall: (String?) -> Unit = { reason ->
        paywallReason.value = reason
        nav.navigate(Route.PAYWALL)
    }
    val onUpsell = lockedLocationUpsell(graph)

    val requested by openRoute.collectAsState()
    LaunchedEffect(requested) {
        val route = requested ?: return@LaunchedEffect
        // Navigating before the NavHost has set its graph would fail: wait for its first entry.
        snapshotFlow { nav.currentBackStackEntry }.first { backStackEntryPresent(it) }
        nav.navigate(route)
        openRoute.value = null
    }

    val current by nav.currentBackStackEntryAsState()
    val currentRoute = current?.destination?.route
    val tabRoutes = remember { phoneTabs.map { it.route }.toSet() }
    Scaffold(
        topBar = {
            Column {
                if (showAskEntry(currentRoute, false, tabRoutes)) {
                    AskEntryBar(onClick = { nav.navigate(Route.ask(currentRoute ?: Route.CONNECT)) })
                }
                UpdateBannerHost()
            }
        },
        bottomBar = { PhoneTabBar(nav) },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            NavHost(navController = nav, startDestination = startRoute) {
                composable(Route.CONNECT) {
                    ConnectScreen(
                        model = viewModel { ConnectViewModel(graph, graph.realMoneyCodeRouter()) },
                        gate = gate,
                        onOpenLocations = { nav.navigate(Route.LOCATIONS) },
                        onOpenAccount = { nav.navigate(Route.ACCOUNT) },
                        onUpgrade = { code -> graph.offerForCode(code) },
                        onReportProblem = { nav.navigate(Route.REPORT_PROBLEM) },
                        onAsk = { nav.navigate(Route.ask(Route.CONNECT)) },
                    )
                }
                composable(Route.LOCATIONS) {
                    val viewModel = viewModel {
                        LocationsViewModel(graph, context.applicationContext, onUpsell)
                    }
                    LaunchedEffect(viewModel) { collectRestartConnectRequests(viewModel, gate, graph) }
                    LocationsScreen(
                        viewModel = viewModel,
                        onOpenDevices = { nav.navigate(Route.DEVICES_GRAPH) },
                        onEnterShareCode = { nav.navigate(Route.meshAccept(null)) },
                    )
                }
                composable(Route.PAYWALL) {
                    val model = viewModel { graph.paywallViewModel(paywallReason.value) }
                    val entitlement by graph.entitlement.collectAsStateWithLifecycle()
                    PaywallScreen(
                        model = model,
                        // The "I have an account" way out is for a device not yet linked to one.
                        isFirstLogin = entitlement.snapshot?.account?.linked != true,
                        onDismiss = { scope.launch { navigateUp(nav) } },
                        onSignIn = {
                            pendingAccount.request(AccountDestination.Link)
                            nav.navigate(Route.ACCOUNT) { popUpTo(Route.PAYWALL) { inclusive = true } }
                        },
                        onCreateAccount = {
                            pendingAccount.request(AccountDestination.Create)
                            nav.navigate(Route.ACCOUNT) { popUpTo(Route.PAYWALL) { inclusive = true } }
                        },
                    )
                }
                composable(Route.ACCOUNT) {
                    val viewModel = viewModel { graph.accountViewModel() }
                    val ip = viewModel { graph.ipViewModel() }
                    val sharingEnabled by MeshCapabilities.sharingEnabled.collectAsStateWithLifecycle()
                    LaunchedEffect(viewModel) { navigatePendingAccount(pendingAccount, viewModel) }
                    // The dedicated-IP state is re-read each time the account screen resumes.
                    val lifecycleOwner = LocalLifecycleOwner.current
                    DisposableEffect(lifecycleOwner, ip) {
                        val observer = LifecycleEventObserver { _, event ->
                            if (event == Lifecycle.Event.ON_RESUME) scope.launch { refreshIp(ip) }
                        }
                        lifecycleOwner.lifecycle.addObserver(observer)
                        LifecycleObserverDisposable(lifecycleOwner, observer)
                    }
                    AccountRoot(
                        viewModel = viewModel,
                        onOpenDevices = { nav.navigate(Route.DEVICES_GRAPH) },
                        onOpenSettings = { nav.navigate(Route.SETTINGS) },
                        onUpgrade = { openPaywall(null) },
                        onOpenHelp = { nav.navigate(Route.ask("account_help")) },
                        onOpenSharing = if (sharingEnabled) ({ nav.navigate(Route.MESH_SHARING) }) else null,
                        onUpgradeForCode = { code -> graph.offerForCode(code) },
                        ip = ip,
                    )
                }
                composable(
                    "${Route.ASK}?entry={entry}&draft={draft}",
                    arguments = listOf(
                        navArgument("entry") { type = NavType.StringType; defaultValue = "other" },
                        navArgument("draft") { type = NavType.StringType; nullable = true; defaultValue = null },
                    ),
                ) { entry ->
                    val askEntry = entry.arguments?.getString("entry") ?: "other"
                    AskScreen(
                        viewModel = viewModel { graph.askViewModel(askEntry) },
                        onUp = { scope.launch { navigateUp(nav) } },
                        onOpenPaywall = { openPaywall(null) },
                        onOpenAppScreen = { screen ->
                            when {
                                screen == "diagnostics" -> nav.navigate(Route.REPORT_PROBLEM)
                                screen.startsWith("settings_") -> {
                                    settingsSection.value = screen.removePrefix("settings_")
                                    nav.navigate(Route.SETTINGS)
                                }
                                else -> nav.navigate(screen)
                            }
                        },
                        initialDraft = entry.arguments?.getString("draft"),
                        entry = askEntry,
                    )
                }
                composable(Route.REPORT_PROBLEM) { DiagnosticReportScreen() }
                composable(Route.HEALTH) {
                    HealthScreen(
                        viewModel = viewModel { HealthViewModel(graph) },
                        gate = gate,
                        onReportProblem = { nav.navigate(Route.REPORT_PROBLEM) },
                    )
                }
                composable(Route.SETTINGS) {
                    SettingsScreen(
                        viewModel = viewModel { SettingsViewModel(context, graph) },
                        mesh = viewModel { MeshViewModel() },
                        isTv = false,
                        section = settingsSection.value,
                        onSectionShown = { clearSettingsSection(settingsSection) },
                    )
                }
                navigation(startDestination = "${Route.DEVICES}?addr={addr}", route = Route.DEVICES_GRAPH) {
                    // addr: the mesh address a mesh notification opens the devices list on.
                    composable(
                        "${Route.DEVICES}?addr={addr}",
                        arguments = listOf(
                            navArgument("addr") { type = NavType.StringType; nullable = true; defaultValue = null },
                        ),
                    ) { entry ->
                        DevicesScreen(
                            viewModel = devicesViewModel(nav, entry, graph),
                            mesh = meshViewModel(nav, entry),
                            isTv = false,
                            onOpenThisDevice = { nav.navigate(Route.DEVICE_THIS) },
                            onOpenOtherDevice = { hash -> nav.navigate(Route.deviceOther(hash)) },
                            onOpenMeshDevice = { memberId -> nav.navigate(Route.meshDevice(memberId)) },
                            onShare = { memberId -> nav.navigate(Route.meshShare(memberId)) },
                            onOpenPaywall = { openPaywall(null) },
                            openAddr = entry.arguments?.getString("addr"),
                        )
                    }
                    composable(Route.MESH_SHARING) { entry ->
                        val mesh = meshViewModel(nav, entry)
                        val state by mesh.uiState.collectAsStateWithLifecycle()
                        MeshSharingScreen(
                            grantsIShare = state.grantsIShare,
                            grantsSharedWithMe = state.grantsSharedWithMe,
                            onRemoveAccess = { mesh.revokeGrant(it.grantId) },
                            onStopSharingExit = { grants ->
                                grants.mapNotNull { it.exitMemberId }.distinct().forEach { mesh.stopSharing(it) }
                            },
                            onShareAgain = { grant -> grant.exitMemberId?.let { nav.navigate(Route.meshShare(it)) } },
                            onLeave = { mesh.leaveGrant(it.grantId) },
                            onEnterCode = { nav.navigate(Route.meshAccept(null)) },
                            onApproveGrant = { mesh.approveGrant(it.grantId) },
                            invitesOut = state.invitesOut,
                            onCancelInvite = { mesh.cancelInvite(it.grantId) },
                        )
                    }
                    composable(Route.MESH_SHARE) { entry ->
                        val mesh = meshViewModel(nav, entry)
                        val state by mesh.uiState.collectAsStateWithLifecycle()
                        val memberId = entry.arguments?.getString("memberId").orEmpty()
                        MeshShareRoute(
                            viewModel = mesh,
                            exitMemberId = memberId,
                            targetLabel = state.members.firstOrNull { it.memberId == memberId }?.name ?: memberId,
                            onOpenPaywall = { openPaywall(null) },
                            onDone = { nav.popBackStack() },
                        )
                    }
                    composable(
                        Route.MESH_ACCEPT,
                        arguments = listOf(
                            navArgument("secret") { type = NavType.StringType; nullable = true; defaultValue = null },
                        ),
                    ) { entry ->
                        val mesh = meshViewModel(nav, entry)
                        val entitlement by graph.entitlement.collectAsStateWithLifecycle()
                        MeshAcceptRoute(
                            viewModel = mesh,
                            secret = entry.arguments?.getString("secret"),
                            onTurnMeshOn = { mesh.setMeshOn(true) },
                            onDone = { nav.popBackStack() },
                            hasAccount = entitlement.snapshot?.account?.linked == true,
                            onCreateAccount = {
                                pendingAccount.request(AccountDestination.Create)
                                nav.navigate(Route.ACCOUNT)
                            },
                        )
                    }
                    composable(Route.MESH_DEVICE) { entry ->
                        MeshDeviceRoute(
                            viewModel = meshViewModel(nav, entry),
                            memberId = entry.arguments?.getString("memberId").orEmpty(),
                            onShare = { member -> nav.navigate(Route.meshShare(member.memberId)) },
                            onOpenSharing = { nav.navigate(Route.MESH_SHARING) },
                        )
                    }
                    composable(Route.DEVICE_THIS) { entry ->
                        DeviceDetailScreen(
                            viewModel = devicesViewModel(nav, entry, graph),
                            target = DeviceDetailTarget.ThisDevice,
                            isTv = false,
                        )
                    }
                    composable(Route.DEVICE_OTHER) { entry ->
                        DeviceDetailScreen(
                            viewModel = devicesViewModel(nav, entry, graph),
                            target = DeviceDetailTarget.Other(entry.arguments?.getString("hash").orEmpty()),
                            isTv = false,
                            onRemoved = { nav.popBackStack() },
                        )
                    }
                }
            }
            gate.overlay?.invoke()
        }
    }
    UpsellHost(
        onOpenPaywall = openPaywall,
        onOpenHelp = { nav.navigate(Route.ask("paywall")) },
    )
}

/** The bottom bar: one item per tab, selected while its route (or a route under it) shows. */
@Composable
private fun PhoneTabBar(nav: NavHostController) {
    val current by nav.currentBackStackEntryAsState()
    NavigationBar {
        phoneTabs.forEach { tab ->
            val selected = current?.destination?.let { dest ->
                generateSequence(dest) { it.parent }.any { it.route == tab.route }
            } == true
            NavigationBarItem(
                selected = selected,
                onClick = {
                    nav.navigate(tab.route) {
                        // One copy of each tab on the stack, above the start destination.
                        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                },
                icon = tab.icon,
                label = { Text(stringResource(tab.label)) },
                modifier = Modifier.testTag(tab.testTag),
            )
        }
    }
}

/** The mesh view model, one for the whole devices graph. */
@Composable
private fun meshViewModel(nav: NavHostController, entry: NavBackStackEntry): MeshViewModel {
    // Keyed on this screen's entry: while it leaves, the graph may already be off the back stack.
    val owner = remember(entry) { nav.getBackStackEntry(Route.DEVICES_GRAPH) }
    return viewModel(owner) { MeshViewModel() }
}

/** The devices view model, one for the whole devices graph. */
@Composable
private fun devicesViewModel(nav: NavHostController, entry: NavBackStackEntry, graph: AppGraph): DevicesViewModel {
    val owner = remember(entry) { nav.getBackStackEntry(Route.DEVICES_GRAPH) }
    return viewModel(owner) { graph.devicesViewModel() }
}

/**
 * What a locked location row does: raise the tier-locked upsell for it, the same verdict
 * [com.seldafen.app.connect.ConnectGuard] gives for a locked row.
 */
internal fun lockedLocationUpsell(graph: AppGraph): (CatalogLocation) -> Unit = { location ->
    graph.offerUpgrade { entitlement, ownership ->
        Upsell.tierLocked(
            entitlement,
            ownership,
            location.city.ifEmpty { location.id },
            location.minTier,
            location.freeSmart,
        )
    }
}
