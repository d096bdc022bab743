/*
 * Shows the assistant's waiting row, a small spinner beside a status text that changes as the wait
 * grows. A coroutine tied to the row adds one second to a counter each second, and typingStage
 * turns that elapsed time into a stage whose key picks the text from rememberAskKeyText.
 * Accessibility gets one polite live-region label, while the spinner and visible text hide their
 * own semantics.
 */
package com.seldafen.app.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Checks run from the highest threshold down, so 3_999 gives THINKING, 4_000 through 9_999 give
 * CHECKING_HELP, and 10_000 or more gives STILL_WORKING.
 */
internal fun typingStage(elapsedMillis: Long): TypingStage = when {
    elapsedMillis >= 10_000L -> TypingStage.STILL_WORKING
    elapsedMillis >= 4_000L -> TypingStage.CHECKING_HELP
    else -> TypingStage.THINKING
}

@Composable
fun AskTypingRow(modifier: Modifier = Modifier) {
    val text = rememberAskKeyText()
    var elapsed by remember { mutableLongStateOf(0L) }
    // Keyed on Unit, the loop starts once on entering composition and is cancelled on leaving, so
    // a row shown again counts from zero.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000L)
            elapsed += 1_000L
        }
    }
    // The label uses the THINKING key whatever the stage, so stage changes leave the live-region
    // description unchanged.
    val liveLabel = text.textOr(TypingStage.THINKING.key, "")
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .semantics {
                contentDescription = liveLabel
                liveRegion = LiveRegionMode.Polite
            },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            modifier = Modifier
                .size(20.dp)
                .clearAndSetSemantics { },
            strokeWidth = 2.dp,
        )
        // The liveLabel argument is passed as the fallback for the current stage's key.
        Text(
            text.textOr(typingStage(elapsed).key, liveLabel),
            modifier = Modifier.clearAndSetSemantics { },
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
