/*
 * Fixed notification channel IDs, one for account updates and one for tunnel updates.
 */
package com.seldafen.tunnel.service

internal object NotificationChannels {
    const val CHANNEL_ACCOUNT = "AccountUpdates"
    const val CHANNEL_TUNNEL = "TunnelUpdates"
}
