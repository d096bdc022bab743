package com.seldafen.app.widget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.seldafen.app.MainActivity
import com.seldafen.app.R
import com.seldafen.app.design.OwlGeometry

/**
 * Builds the widget's [RemoteViews] from a [WidgetDisplay].
 *
 * Pending intents:
 * - Location chip: opens [MainActivity] with [EXTRA_OPEN_LOCATIONS] so the app opens
 *   straight onto the locations screen.
 * - Toggle button: broadcasts to [WidgetActionReceiver] so the toggle happens without
 *   opening the app.
 * - Rest of the card: launches [MainActivity] normally.
 */
object WidgetRenderer {

    /**
     * Each PendingIntent needs its own request code. The two MainActivity intents differ only by
     * an extra, which PendingIntent matching ignores, so a shared code would let
     * FLAG_UPDATE_CURRENT overwrite one with the other.
     */
    private const val REQUEST_OPEN_LOCATIONS = 1001
    private const val REQUEST_TOGGLE         = 1002
    private const val REQUEST_OPEN_APP       = 1003

    /**
     * Build a [RemoteViews] for [display].
     *
     * @param context application context (or any Context with the package)
     * @param display the computed [WidgetDisplay] for the current state
     */
    fun build(context: Context, display: WidgetDisplay): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_fvpn)

        // --- Root tap (opens app) --------------------------------------------------------
        // The rest of the card opens MainActivity normally.
        views.setOnClickPendingIntent(R.id.widget_root, openAppPendingIntent(context))

        // --- Owl image -------------------------------------------------------------------
        // Silhouette and overlay are both chosen from the tile's owl expression.
        views.setImageViewResource(
            R.id.widget_owl_silhouette,
            OwlGeometry.silhouette(display.tile.owlExpression),
        )
        views.setImageViewResource(R.id.widget_owl_overlay, OwlGeometry.overlay(display.tile.owlExpression))

        // --- State word ------------------------------------------------------------------
        views.setTextViewText(R.id.widget_state_word, context.getString(display.tile.word.labelRes))

        // --- Location chip ---------------------------------------------------------------
        // Displays the selected location name, or the "Choose location" affordance.
        views.setTextViewText(
            R.id.widget_location,
            display.locationName
                ?: context.getString(R.string.widget_choose_location),
        )
        // Tapping the location chip opens the picker directly.
        views.setOnClickPendingIntent(R.id.widget_location, openLocationsPendingIntent(context))

        // --- Toggle button ---------------------------------------------------------------
        val actionTextRes = if (display.tile.willDisconnectOnTap)
            // willDisconnectOnTap only picks the label. The toggle broadcast below is the same
            // either way, so the receiver decides what the tap does.
            R.string.widget_action_disconnect
        else
            R.string.widget_action_connect
        views.setTextViewText(R.id.widget_toggle_button, context.getString(actionTextRes))
        views.setOnClickPendingIntent(R.id.widget_toggle_button, togglePendingIntent(context))

        return views
    }

    // MARK: - Pending intent builders

    /** PendingIntent that opens [MainActivity] with [EXTRA_OPEN_LOCATIONS] set. */
    private fun openLocationsPendingIntent(context: Context): PendingIntent {
        // NEW_TASK is needed because the activity is started from outside any existing activity
        // task.
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(EXTRA_OPEN_LOCATIONS, true)
        // FLAG_IMMUTABLE stops the host from altering the intent. FLAG_UPDATE_CURRENT refreshes
        // the extra on an already-existing matching PendingIntent.
        return PendingIntent.getActivity(
            context,
            REQUEST_OPEN_LOCATIONS,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * PendingIntent that broadcasts to [WidgetActionReceiver] to toggle the VPN.
     *
     * Uses a broadcast so the toggle happens without bringing the app to the foreground.
     */
    private fun togglePendingIntent(context: Context): PendingIntent {
        // The receiver is named explicitly, and the action string is an inline literal that the
        // receiver must match exactly.
        val intent = Intent(context, WidgetActionReceiver::class.java)
            .setAction("com.seldafen.app.widget.action.TOGGLE")
        return PendingIntent.getBroadcast(
            context,
            REQUEST_TOGGLE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** Plain open-app intent for taps on non-interactive areas. */
    private fun openAppPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return PendingIntent.getActivity(
            context,
            REQUEST_OPEN_APP,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
