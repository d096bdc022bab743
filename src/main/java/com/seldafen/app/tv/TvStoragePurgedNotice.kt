/*
 * Wraps the purged-storage text in a full-width card with 10 dp rounded corners on the
 * surface-variant colour. The card carries a test tag so UI tests can find it.
 */
package com.seldafen.app.tv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** The notice that stored diagnostic data was purged, on a surface-variant card. */
@Composable
internal fun TvStoragePurgedNotice() {
    // The text is not built here; it is taken from the content shared with the diagnostic screen's
    // file.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("tv.diag.storagePurged"),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        content = ComposableSingletonsTvDiagnosticScreenKt.storagePurgedText,
    )
}
