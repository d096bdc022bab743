package com.seldafen.tunnel.mesh

import android.app.Notification
import android.app.PendingIntent
import android.net.Network
import com.seldafen.tunnel.service.TunnelNotice

/**
 * What the mesh root needs from its host: applying mesh network settings and posting
 * mesh notices.
 */
interface MeshRootHost {
    /** Mesh network settings to apply. */
    fun meshSettingsChanged(settings: MeshNetSettings)
    /** Post a mesh local notice with its actions. */
    fun postMeshNotice(notice: TunnelNotice.Mesh, open: PendingIntent?, actions: List<Notification.Action>)

    /** The mesh underlay [network] was lost. */
    fun meshUnderlayMissed(network: Network) {}

    /** The server refused this device's mesh credentials. */
    fun meshCredentialRefused() {}
}
