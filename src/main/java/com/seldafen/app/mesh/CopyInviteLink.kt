package com.seldafen.app.mesh

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

/** Copies [link] to the clipboard as plain text labelled "invite link". */
suspend fun Clipboard.copyInviteLink(link: String) {
    // The label describes the clip to the system. Only the link is pasted.
    setClipEntry(ClipEntry(ClipData.newPlainText("invite link", link)))
}
