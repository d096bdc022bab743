package com.seldafen.app.mesh

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

/** Status label for a member, or empty to show none. */
@Composable
fun peerStatusText(m: MeshMember): String {
    val st = PeerStatus.of(m)
    // withName picks the resource variant that takes the member's name as its format argument.
    return st.text?.let { if (st.withName) stringResource(it, m.name) else stringResource(it) }.orEmpty()
}

/** True when any other member's verdict says this phone's own mesh is offline.
 *  Never true while verdicts are null. */
fun List<MeshMember>.thisDeviceOffline(): Boolean =
    any { !it.isThisDevice && it.verdict == PeerVerdict.SELF_OFFLINE }

/** A member's Exits-row presentation: the word tells the eye, the detail names
 *  the reason. */
fun exitRowText(m: MeshMember): ExitRowText {
    // A ready exit shows Ready whatever its verdict says, so this check comes before the verdict
    // branches.
    if (m.isReadyExit) return ExitRowText(R.string.mesh_locations_ready, null, false)
    val verdict = m.verdict
    // OFFLINE and ready verdicts skip this branch and fall through to the generic offline row.
    if (verdict != null && !verdict.ready && verdict != PeerVerdict.OFFLINE) {
        return when (verdict) {
            PeerVerdict.SELF_OFFLINE ->
                ExitRowText(R.string.mesh_locations_offline, R.string.mesh_peer_selfOffline, false)
            PeerVerdict.CONNECTING ->
                ExitRowText(R.string.mesh_peer_connecting, null, false)
            PeerVerdict.NO_ANSWER ->
                ExitRowText(R.string.mesh_peer_cantReach, R.string.mesh_peer_noAnswer, true)
            PeerVerdict.NO_RELAY ->
                ExitRowText(R.string.mesh_peer_cantReach, R.string.mesh_peer_noRelay, true)
            // Other non-ready verdicts get no row copy.
            else -> ExitRowText(null, null, false)
        }
    }
    // No verdict, OFFLINE, or a ready peer that is not a ready exit.
    return ExitRowText(R.string.mesh_locations_offline,
        R.string.mesh_locations_offlineDetail, true)
}

@Composable
fun exitWordText(t: ExitRowText): String = t.word?.let { stringResource(it) }.orEmpty()

@Composable
fun exitDetailText(t: ExitRowText, name: String): String =
    t.detail?.let {
        // The name is passed only when the row asks for it, so detail strings without a name
        // placeholder still resolve.
        if (t.detailWithName) stringResource(it, name) else stringResource(it)
    }.orEmpty()
