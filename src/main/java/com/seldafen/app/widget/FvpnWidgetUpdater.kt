package com.seldafen.app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

import com.seldafen.app.shell.AppSnapshot

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

import timber.log.Timber

/**
 * The one process-wide observer that keeps the quick-connect widget in sync.
 *
 * Idempotent by construction: [start] registers it only when it is not already running and at least
 * one widget is placed, so [FvpnWidgetProvider] can call it on every system update without stacking
 * observers. [stop] cancels the observer on the last widget's removal so nothing collects once
 * nothing is placed.
 */
object FvpnWidgetUpdater {

    private var job: Job? = null

    /** Starts the single observer if it is not already running and at least one widget is placed. */
    @Synchronized
    fun start(context: Context, snapshot: StateFlow<AppSnapshot>) {
        // Checked under the lock, so repeated or concurrent calls never launch a second observer.
        if (job != null) return
        val appContext = context.applicationContext
        // With nothing placed there is nothing to draw, and a later onEnabled or onUpdate starts
        // it.
        if (placedIds(appContext).isEmpty()) return
        // A throw inside collection is logged through Timber instead of reaching the thread's
        // default handler.
        val scope = CoroutineScope(
            SupervisorJob() +
                Dispatchers.Default +
                CoroutineExceptionHandler { _, throwable ->
                    Timber.w(throwable, "FvpnWidgetUpdater: uncaught throw")
                },
        )
        job = scope.launch {
            // StateFlow already skips equal snapshots, and distinctUntilChanged also skips
            // different snapshots that present the same display.
            snapshot
                .map(WidgetPresenter::present)
                .distinctUntilChanged()
                .collect { display -> pushUpdate(appContext, display) }
        }
    }

    /** Stops the observer. Called when the last widget is removed. */
    @Synchronized
    fun stop() {
        job?.cancel()
        // Cleared so the next start launches a fresh observer.
        job = null
    }

    private fun placedIds(context: Context): IntArray =
        AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, FvpnWidgetProvider::class.java))

    /** Applies [display] to every placed widget. No-op when none are placed. */
    internal fun pushUpdate(context: Context, display: WidgetDisplay) {
        // Queried on every push so widgets placed or removed since start are covered.
        val ids = placedIds(context)
        if (ids.isEmpty()) return
        AppWidgetManager.getInstance(context).updateAppWidget(ids, WidgetRenderer.build(context, display))
    }
}
