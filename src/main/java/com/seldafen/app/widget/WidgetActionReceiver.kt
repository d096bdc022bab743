/*
 * Handles the widget's toggle broadcast: it waits for app state to settle off the main thread,
 * then connects, disconnects or launches UI on the main thread. widgetToggleTarget picks the
 * action from the snapshot. Connect attempts go through connectOrRequestConsent, and outcomes that
 * need user input start an activity in a new task.
 */
package com.seldafen.app.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.seldafen.app.AppGraph
import com.seldafen.app.FvpnApplication
import com.seldafen.app.MainActivity
import com.seldafen.app.shell.Action
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.app.tile.HeadlessConnect
import com.seldafen.app.tile.connectOrRequestConsent
import com.seldafen.app.tile.vpnConsentIntent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Handles widget toggle taps in the background. It reuses the tile's headless connect
 * flow and opens the VPN consent screen or the full app when a state needs UI.
 */
class WidgetActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_TOGGLE) return
        val appContext = context.applicationContext
        // The cast assumes the application class is FvpnApplication; any other application type
        // throws ClassCastException here.
        val graph = (appContext as FvpnApplication).graph
        // goAsync keeps the broadcast pending after onReceive returns, so finish must run once the
        // work ends; the finally block does this even when a step throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                graph.awaitSettledSelection()
                // Waits up to 2000 ms for a non-empty snapshot whose locations are loaded; on
                // timeout it falls back to the current value, which may still be unsettled.
                val snapshot = withTimeoutOrNull(SNAPSHOT_WAIT_TIMEOUT_MS) {
                    graph.snapshot.first(::isSettledSnapshot)
                } ?: graph.snapshot.value
                // Activity starts and router actions run on the main thread.
                withContext(Dispatchers.Main) {
                    act(appContext, graph, snapshot)
                }
            } finally {
                pending.finish()
            }
        }
    }

    private suspend fun act(context: Context, graph: AppGraph, snapshot: AppSnapshot) {
        when (val target = widgetToggleTarget(snapshot)) {
            WidgetToggleTarget.OpenApp -> startAllowed(context, openAppIntent(context))
            WidgetToggleTarget.Disconnect -> graph.router.perform(Action.Disconnect)
            is WidgetToggleTarget.Connect -> when (
                connectOrRequestConsent(
                    context,
                    graph.router,
                    target.location,
                    graph::connectGuard,
                )
            ) {
                HeadlessConnect.CONNECTED -> Unit
                HeadlessConnect.NEEDS_VPN_CONSENT -> {
                    // NEW_TASK is required because the context is the application context, not an
                    // activity.
                    val consent = vpnConsentIntent(context, target.location.id)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startAllowed(context, consent)
                }
                // Outcomes that need acknowledgement, unlocking or a choice open the full app
                // instead.
                HeadlessConnect.NEEDS_DATA_USE_DISCLOSURE,
                HeadlessConnect.LOCKED,
                HeadlessConnect.CHOOSE -> startAllowed(context, openAppIntent(context))
            }
        }
    }

    private fun startAllowed(context: Context, intent: Intent) {
        context.startActivity(intent)
    }

    private fun openAppIntent(context: Context): Intent =
        Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    companion object {
        // Upper bound on waiting for a settled snapshot before acting on the latest value.
        const val SNAPSHOT_WAIT_TIMEOUT_MS = 2_000L
        const val ACTION_TOGGLE = "com.seldafen.app.widget.action.TOGGLE"
    }
}
