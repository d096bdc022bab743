package com.seldafen.tunnel.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.annotation.StringRes
import com.seldafen.core.state.HealthSnapshot
import com.seldafen.core.state.TunnelState
import com.seldafen.core.wire.ConnectionState
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.R
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap

/**
 * Builds and posts the tunnel's notifications: the ongoing status
 * notification and the one-off incidents ([TunnelNotice]).
 *
 * The ongoing notification is `setOngoing(true)`; the native Android
 * VPN prompt should not be confused with it (and this class never
 * posts one).
 */
internal class TunnelNotifications(
    private val context: Context,
) {
    /**
     * May be null; every use goes through a null-safe call, so notifications are then silently
     * skipped.
     */
    private val manager = context.getSystemService(NotificationManager::class.java)

    /** The app name, used as the ongoing notification's title. */
    private val appLabel: CharSequence =
        runCatching { context.applicationInfo.loadLabel(context.packageManager) }
            .getOrDefault("Acme Tunnel")

    /**
     * Incidents already delivered, keyed by [TunnelNotice.id], so re-reports
     * of the same incident stay silent. A concurrent set, safe to touch from
     * any thread.
     */
    private val delivered = ConcurrentHashMap.newKeySet<String>()

    /** Creates the notification channels (idempotent on re-creation). */
    fun createChannels() {
        val tunnel = NotificationChannel(
            "TunnelUpdates",
            context.getString(R.string.channel_tunnel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = context.getString(R.string.channel_tunnel_description)
            setShowBadge(false)
            enableVibration(false)
            // Sound, vibration and importance are fixed once a channel exists; recreating it with
            // the same id only refreshes name and description.
            setSound(null, null)
        }
        val account = NotificationChannel(
            "AccountUpdates",
            context.getString(R.string.channel_account_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.channel_account_description)
        }
        // A null manager or a failing call leaves the channels uncreated without throwing; later
        // posts to them go nowhere.
        runCatching { manager?.createNotificationChannels(listOf(tunnel, account)) }
    }

    /**
     * The ongoing foreground notification shown for the life of the tunnel.
     * Updated in place (same [ONGOING_ID]) as the status changes.
     */
    fun ongoing(
        @StringRes status: Int,
        contentIntent: PendingIntent?,
        text: String? = null,
    ): Notification =
        Notification.Builder(context, "TunnelUpdates")
            .setContentTitle(appLabel)
            .setContentText(text ?: context.getString(status))
            .setSmallIcon(NOTIFICATION_ICON)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .apply { if (contentIntent != null) setContentIntent(contentIntent) }
            .build()

    /** Updates the ongoing notification's text in place. */
    fun updateOngoing(
        @StringRes status: Int,
        contentIntent: PendingIntent?,
        text: String? = null,
    ) {
        // Reusing ONGOING_ID replaces the current notification, and setOnlyAlertOnce keeps these
        // updates from alerting again.
        runCatching { manager?.notify(ONGOING_ID, ongoing(status, contentIntent, text)) }
    }

    /**
     * Delivers a one-off connectivity [notice], de-duplicated by
     * [TunnelNotice.id] so re-reports of the same incident stay silent. The
     * notification auto-cancels; tapping it opens [contentIntent].
     */
    fun post(notice: TunnelNotice, contentIntent: PendingIntent? = null) {
        // Only the first report of an incident surfaces (re-reports are no-ops).
        if (!delivered.add(notice.id)) return
        // The id is already recorded here, so if building or notify throws, later reports of this
        // incident still stay silent.
        val title = notice.title(context)
        val body = notice.body(context)
        val builder = Notification.Builder(context, notice.channel)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setSmallIcon(NOTIFICATION_ICON)
            .setAutoCancel(true)
            .apply { if (contentIntent != null) setContentIntent(contentIntent) }
        // Only the id is logged, not the title or body.
        Timber.tag("NE").i("notice id=%s", notice.id)
        // The platform id comes from the notice id's hash, so reposting an equal id replaces the
        // earlier notification instead of stacking.
        runCatching { manager?.notify(notice.id.hashCode(), builder.build()) }
    }

    /**
     * Delivers a neighborhood-mesh [notice], with [actions] rendered as
     * buttons. Unlike [post], it is not de-duplicated. The notification
     * auto-cancels; tapping it opens [contentIntent].
     */
    fun postMesh(
        notice: TunnelNotice.Mesh,
        contentIntent: PendingIntent?,
        actions: List<Notification.Action>,
    ) {
        val body = notice.body(context)
        val builder = Notification.Builder(context, notice.channel)
            .setContentTitle(notice.title(context))
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setSmallIcon(NOTIFICATION_ICON)
            .setAutoCancel(true)
            .apply { if (contentIntent != null) setContentIntent(contentIntent) }
        for (a in actions) builder.addAction(a)
        // Logs the event code rather than the id.
        Timber.tag("NE").i("notice mesh=%s", notice.event.code)
        // Uses the same hash-of-id scheme as post, so a repeated mesh notice replaces the one
        // already shown.
        runCatching { manager?.notify(notice.id.hashCode(), builder.build()) }
    }

    /** Removes the ongoing notification (the service has stopped). */
    fun cancelOngoing() {
        runCatching { manager?.cancel(ONGOING_ID) }
    }

    companion object {
        /** Single stable id for the ongoing tunnel notification. */
        const val ONGOING_ID = 0x4656_4E01

        /** Status bar icon for all notifications. */
        val NOTIFICATION_ICON: Int = R.drawable.ic_notification

        /** The notification body status for a concrete [state]. */
        @StringRes
        fun statusRes(state: ConnectionState): Int = when (state) {
            // Stopping already reads as disconnected, before teardown finishes.
            ConnectionState.Idle, ConnectionState.Stopping -> R.string.tunnel_status_disconnected
            ConnectionState.Preparing,
            ConnectionState.Authorizing,
            ConnectionState.Handshaking,
            -> R.string.tunnel_status_connecting
            ConnectionState.Connected -> R.string.tunnel_status_connected
            ConnectionState.Reasserting -> R.string.tunnel_status_reconnecting
            is ConnectionState.Degraded -> R.string.tunnel_status_degraded
            is ConnectionState.Blocked -> R.string.tunnel_status_blocked
            is ConnectionState.Revoked, is ConnectionState.Failed -> R.string.tunnel_status_failed
        }

        /**
         * The ongoing-notification status that matches the
         * [TunnelState.shownState] reconcile. A `NE_RENEW_GAP` health entry
         * reads as "Reconnecting" only while the shown state is up.
         */
        @StringRes
        fun statusRes(state: ConnectionState, health: HealthSnapshot?): Int {
            // Status follows the reconciled shown state, not the raw state, so the notification
            // matches what the rest of the UI displays.
            val shown = TunnelState.shownState(state, health)
            // The renew-gap check runs before the neutral-headline check, so while the shown state
            // is up it reads as "Reconnecting" rather than "Checking…".
            if (shown.isUp && health?.entries?.containsKey(ReasonCode.NE_RENEW_GAP.id) == true) {
                return R.string.tunnel_status_reconnecting
            }
            // A neutral headline neutralizes the status to "Checking…" together
            // with the body.
            if (TunnelState.neutralHeadlineOverride(shown, health) != null) {
                return R.string.tunnel_status_checking
            }
            return statusRes(shown)
        }
    }
}
