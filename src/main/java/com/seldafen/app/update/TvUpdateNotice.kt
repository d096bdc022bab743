package com.seldafen.app.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R
import com.seldafen.app.edition.Edition
import com.seldafen.app.mesh.MeshQrCode
import com.seldafen.app.tv.TvFocusCard

/**
 * Shared QR row: the download page link encoded as a 180dp code beside the TV hint text.
 */
@Composable
fun TvUpdateQr() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fixed black-on-white rather than theme colours, so the code keeps its scanning contrast
        // under a dark TV theme.
        MeshQrCode(
            text = Edition.downloadPageUrl(),
            modifier = Modifier
                .size(180.dp)
                .testTag("update.tv.qr"),
            dark = Color.Black,
            background = Color.White
        )
        Text(
            text = stringResource(R.string.update_available_tv_hint),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

/**
 * TV notice host for a pending update. Shows the persisted pending-update notice on the TV UI
 * and ONLY on the direct track.
 *
 * Invariants:
 *  * renders nothing on any non-direct build: [tvNoticeVisible] checks [Edition.isDirect];
 *  * renders nothing while a required-update QR is shown ([requiredQrShown]);
 *  * QR-only: the notice has no install/download button; it shows the download page as a QR.
 */
@Composable
fun TvUpdateNoticeHost(requiredQrShown: Boolean = false) {
    // Single unit-tested gate (see [tvNoticeVisible]): show only when direct AND no
    // required-update QR occupies the space.
    if (!tvNoticeVisible(Edition.isDirect, requiredQrShown)) return
    val context = LocalContext.current
    // The latest notified version if the user hasn't dismissed it, else null.
    val pending = remember { mutableStateOf<String?>(null) }
    // Runs once when the host enters composition, so the stored notice is read once and not
    // re-read on recomposition. Until it finishes, `pending` is null and the host renders nothing.
    LaunchedEffect(Unit) { pending.value = UpdateNotice.pending(context) }
    // A null result (nothing notified, or already dismissed) ends composition here, so no empty
    // column is laid out.
    val offered = pending.value ?: return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp)
            .testTag("update.tv.notice"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.update_available_title),
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            text = stringResource(R.string.update_available_body, offered),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyLarge
        )
        TvUpdateQr()
        // Keyed on `offered` so the click handler always dismisses the version currently shown,
        // not one captured earlier.
        val onDismiss = remember(context, offered) {
            {
                UpdateNotice.dismiss(context, offered)
                // The dismissal is persisted first; clearing local state then hides the notice at
                // once without reading storage again.
                pending.value = null
            }
        }
        TvFocusCard(
            onClick = onDismiss,
            content = {
                Text(
                    text = stringResource(R.string.update_available_dismiss),
                    style = MaterialTheme.typography.labelLarge
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = 48.dp)
                .testTag("update.tv.dismiss")
        )
    }
}

/**
 * Pure gate for the optional-notice host: shown ONLY on the direct track and ONLY when no
 * required-update QR occupies the screen.
 */
fun tvNoticeVisible(direct: Boolean, requiredQrShown: Boolean): Boolean =
    direct && !requiredQrShown
