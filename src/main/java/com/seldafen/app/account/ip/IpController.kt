package com.seldafen.app.account.ip

import com.seldafen.tunnel.ip.IpKeyOut
import com.seldafen.tunnel.ip.NewAddressPlan
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The orchestrator for the My IP screen. Reads the projected view on every refresh and
 * shows one screen. Every effect is the port's; the one decision here is which screen is open.
 */
class IpController(
    private val port: IpPort,
    /** Run when a new address lands. */
    private val onNewAddress: suspend () -> Unit = {},
) {
    // Shows LOADING until the first refresh.
    private val _ui = MutableStateFlow(IpUi.LOADING)
    val ui: StateFlow<IpUi> = _ui.asStateFlow()

    /** Which screen is open. */
    private var stage: IpStage = IpStage.Home

    /** Rebuild the display from the port's inputs and the port's projection. */
    suspend fun refresh(failed: Boolean = false, limitAt: Long? = null) {
        // Inputs are read once so the projection, notice and pool fields all come from the same
        // snapshot.
        val inputs = port.inputs()
        _ui.value = IpUi(
            view = port.view(inputs.toJson())?.let { IpViewOut.parse(it) },
            notice = IpNotice.of(inputs.last),
            stage = stage,
            busy = false,
            failed = failed,
            limitAt = limitAt,
            poolId = inputs.poolId,
            poolCity = inputs.poolCity,
        )
    }

    /** Refreshes and returns the current view, or null when there is none. */
    suspend fun atTap(): IpViewOut? {
        refresh()
        return _ui.value.view
    }

    private suspend fun go(next: IpStage, failed: Boolean = false, limitAt: Long? = null) {
        // Stage is set before refreshing because refresh copies the current stage into the UI.
        stage = next
        refresh(failed, limitAt)
    }

    private fun busy() {
        val cur = _ui.value
        // Keeps the last view, notice and pool while work runs, but drops any earlier limit time.
        _ui.value = IpUi(
            cur.view,
            cur.notice,
            stage,
            busy = true,
            limitAt = null,
            poolId = cur.poolId,
            poolCity = cur.poolCity,
        )
    }

    // — Navigation —

    suspend fun openSetupNew() = go(IpStage.SetupWarn)

    /** Enter a code has no warning screen. */
    suspend fun openImport() = go(IpStage.ImportCode(false))

    suspend fun openNewAddress() = go(IpStage.NewAddress)

    suspend fun back() = go(IpStage.Home)

    // — Set up a key: generate it, then show its code —

    suspend fun confirmSetupNew() {
        busy()
        val key = port.newKey()
        if (key == null) {
            go(IpStage.SetupWarn, failed = true)
            return
        }
        // A freshly generated key is adopted unpersisted, unlike an imported one; codeDone later
        // calls markSaved.
        port.adoptKey(key, saved = false)
        go(IpStage.Code(key.code, key.qr, first = true))
    }

    // — Enter a code —

    suspend fun submitImport(text: String) {
        busy()
        // A code that cannot be imported yields null.
        val key = port.importCode(text)
        if (key == null) {
            go(IpStage.ImportCode(invalid = true))
            return
        }
        port.adoptKey(key, saved = true)
        go(IpStage.Home)
    }

    // — Show my code from the held key —

    suspend fun showCode() {
        val key = port.codeOfHeldKey()
        if (key == null) {
            // A missing held key flags failure without changing the open screen.
            refresh(failed = true)
            return
        }
        go(IpStage.Code(key.code, key.qr, first = false))
    }

    /** Marks the code saved, then returns Home. */
    suspend fun codeDone() {
        port.markSaved()
        go(IpStage.Home)
    }

    // — New address: the new key's code shows only after Done —

    suspend fun confirmNewAddress(lost: Boolean) {
        busy()
        val plan = port.newAddressPlan(lost)
        if (plan == null) {
            // No plan: fail before any key is generated.
            go(IpStage.NewAddress, failed = true)
            return
        }
        // The key is generated now and abandoned if the submit fails; its code renders
        // only after Done.
        val key = if (plan.newKey) {
            port.newKey() ?: run {
                go(IpStage.NewAddress, failed = true)
                return
            }
        } else {
            null
        }
        // A limit with no next time is passed as 0, so the limit case always carries a non-null
        // time.
        when (val result = port.applyNewAddress(plan, key)) {
            NewAddressResult.Failed -> go(IpStage.NewAddress, failed = true)
            is NewAddressResult.Limit -> go(IpStage.NewAddress, limitAt = result.nextNewAt ?: 0)
            NewAddressResult.Done -> {
                // The hook runs before the rebuild, so the refreshed view reflects its effects.
                onNewAddress()
                // The code screen needs both the plan's request and a generated key; otherwise
                // return Home.
                val stage = if (plan.showCode && key != null) {
                    IpStage.Code(key.code, key.qr, first = true)
                } else {
                    IpStage.Home
                }
                go(stage)
            }
        }
    }
}
