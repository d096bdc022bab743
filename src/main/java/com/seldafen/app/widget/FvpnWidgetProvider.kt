package com.seldafen.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

import com.seldafen.app.FvpnApplication

/**
 * The home-screen quick-connect widget.
 *
 * Live state updates run through [FvpnWidgetUpdater], one process-wide observer started and stopped
 * with the placement lifecycle, so placed widgets never get competing observers collecting
 * identical state. [onUpdate] renders the current snapshot right away and makes sure that observer
 * is running.
 */
class FvpnWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        val graph = (context.applicationContext as FvpnApplication).graph
        // Built once from the current snapshot and reused for every id, so all widgets in this
        // batch show the same state.
        val views = WidgetRenderer.build(context, WidgetPresenter.present(graph.snapshot.value))
        for (appWidgetId in appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
        // Cheap to repeat, since start returns at once when the observer is already running.
        FvpnWidgetUpdater.start(context, graph.snapshot)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        val graph = (context.applicationContext as FvpnApplication).graph
        FvpnWidgetUpdater.start(context, graph.snapshot)
    }

    override fun onDisabled(context: Context) {
        FvpnWidgetUpdater.stop()
        super.onDisabled(context)
    }
}
