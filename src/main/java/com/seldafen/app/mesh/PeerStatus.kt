package com.seldafen.app.mesh

import androidx.annotation.StringRes
import com.seldafen.app.R

/**
 * A row's status line, resolved to an output the surface can speak.
 * text == null means the row shows its plain label. withName splices the exit's
 * label into the string.
 */
data class PeerStatus(
    val ready: Boolean,
    @param:StringRes val text: Int?,
    val withName: Boolean = false
) {
    companion object {
        /**
         * The when covers every PeerVerdict plus null, so adding a new entry will not compile
         * until it is mapped here.
         */
        fun of(m: MeshMember): PeerStatus = when (m.verdict) {
            // No verdict yet, so the member's own online flag decides the line.
            null -> if (m.online) PeerStatus(true, R.string.mesh_devices_online)
                    else PeerStatus(false, R.string.mesh_devices_offline)
            // Route type is not shown. ready matches PeerVerdict.ready for every entry.
            PeerVerdict.DIRECT, PeerVerdict.RELAYED ->
                PeerStatus(true, R.string.mesh_peer_connected)
            PeerVerdict.CONNECTING ->
                PeerStatus(false, R.string.mesh_peer_connecting)
            // Each unreachable reason names the exit.
            PeerVerdict.NO_ANSWER ->
                PeerStatus(false, R.string.mesh_peer_noAnswer, withName = true)
            PeerVerdict.NO_RELAY ->
                PeerStatus(false, R.string.mesh_peer_noRelay, withName = true)
            PeerVerdict.OFFLINE ->
                PeerStatus(false, R.string.mesh_locations_offlineDetail, withName = true)
            // both render as the row's plain label
            PeerVerdict.SELF_OFFLINE, PeerVerdict.UNKNOWN ->
                PeerStatus(false, null)
        }
    }
}
