/*
 * Shows a reconnect reminder card whose visibility, count and tap action all come from the caller.
 * AnimatedVisibility drives showing and hiding from present; inside, a rounded Surface stacks a
 * pluralised count, a fixed reason line and a button. The card keeps no state of its own, so it
 * disappears only when the caller sets present to false.
 */
package com.seldafen.app.connect

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R

/**
 * Reconnect-due card: shown while [present], it counts the [pendingCount] settings changes that wait for a
 * reconnect and offers "Reconnect now" ([onTap]). It slides and fades in and out, or appears at once with
 * [reduceMotion].
 */
@Composable
fun ReconnectAccentCard(
    present: Boolean,
    pendingCount: Int,
    reduceMotion: Boolean,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With reduceMotion both transitions are None, so the card pops in and out at once; otherwise
    // it fades while its height grows or shrinks, and the content stays composed until the exit
    // animation finishes.
    AnimatedVisibility(
        visible = present,
        modifier = modifier,
        enter = if (reduceMotion) EnterTransition.None else fadeIn() + expandVertically(),
        exit = if (reduceMotion) ExitTransition.None else fadeOut() + shrinkVertically(),
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.secondaryContainer,
            modifier = Modifier.testTag("connect.reconnectAccent"),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // pendingCount is passed twice, first to pick the plural form and then as the
                // format argument, so in English 1 picks the singular text and 3 picks the plural
                // text showing 3.
                Text(
                    text = pluralStringResource(R.plurals.settings_pending_count, pendingCount, pendingCount),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = stringResource(R.string.connect_reconnect_needed_reason),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The button only forwards the tap to onTap; nothing here hides the card
                // afterwards.
                Button(onClick = onTap, content = ComposableSingletonsReconnectAccentCardKt.reconnectNowLabel)
            }
        }
    }
}
