/*
 * Chooses how an update-required reason is rendered and supplies the download button for Direct
 * builds. rendering maps a ReasonAction plus the edition and TV flags to one of three
 * UpdateRequiredRendering values, and DownloadButton opens the edition's download page in a custom
 * tab.
 */
package com.seldafen.app.update

import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.seldafen.app.assistant.openCustomTab
import com.seldafen.app.connect.ReasonAction
import com.seldafen.app.edition.Edition

internal object UpdateRequired {
    /**
     * Only UPDATE_REQUIRED on a Direct build gets a download option: with direct=true and tv=true
     * it yields DOWNLOAD_QR, while direct=false yields GENERIC whatever tv is.
     */
    fun rendering(action: ReasonAction, direct: Boolean, tv: Boolean): UpdateRequiredRendering =
        if (action == ReasonAction.UPDATE_REQUIRED && direct) {
            if (tv) {
                UpdateRequiredRendering.DOWNLOAD_QR
            } else {
                UpdateRequiredRendering.DOWNLOAD_BUTTON
            }
        } else {
            UpdateRequiredRendering.GENERIC
        }

    @Composable
    fun DownloadButton() {
        val context = LocalContext.current
        // Keyed on context, so the click lambda is rebuilt only when the context changes.
        val openDownload = remember(context) {
            {
                openCustomTab(context, Edition.downloadPageUrl())
            }
        }
        Button(
            onClick = openDownload,
            modifier = Modifier
                .sizeIn(minHeight = 48.dp)
                .testTag("connect.updateDownload"),
        ) {
            Text(
                text = "Download update",
                modifier = Modifier.semantics(mergeDescendants = true) {},
            )
        }
    }
}
