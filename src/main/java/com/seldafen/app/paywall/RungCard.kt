/*
 * Draws one ladder rung as a card: its term, its price and, when it has one, its saving, with the
 * focal rung's term in bold primary colour. On TV the card is a TvFocusCard with no selection
 * border; on phones it is an OutlinedCard with a 2dp primary border when selected and a 1dp
 * outline otherwise. Both call onActivate on click and take the focus requester when one is given.
 */
package com.seldafen.app.paywall

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.seldafen.app.R
import com.seldafen.app.tv.TvFocusCard

/**
 * One rung of the paywall's ladder: its term, its price and, when it has one, its saving. The
 * focal rung is marked; the selected one gets a heavier border. On TV the card is a focusable
 * [TvFocusCard] and takes [focusRequester] when it is given one.
 */
@Composable
internal fun RungCard(
    rung: PaywallRung,
    isFocal: Boolean,
    isSelected: Boolean,
    isTv: Boolean,
    onActivate: () -> Unit?,
    focusRequester: FocusRequester?,
) {
    // The test tag is built from both ids, so each rung on the ladder gets its own tag.
    val modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp)
        .testTag("paywall.rung.${rung.productId}.${rung.basePlanId}")
        .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
    if (isTv) {
        // onActivate returns Unit?, so it is wrapped in a lambda that drops the result to fit
        // onClick.
        TvFocusCard(onClick = { onActivate() }, modifier = modifier) {
            Column(Modifier.padding(16.dp)) { RungLines(rung, isFocal) }
        }
    } else {
        // isSelected matters only here: the TV card shows no selection.
        OutlinedCard(
            onClick = { onActivate() },
            modifier = modifier,
            border = if (isSelected) {
                BorderStroke(2.dp, MaterialTheme.colorScheme.primary)
            } else {
                BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            },
        ) {
            Column(Modifier.padding(16.dp)) { RungLines(rung, isFocal) }
        }
    }
}

@Composable
private fun RungLines(rung: PaywallRung, isFocal: Boolean) {
    // The term line takes bold and the primary colour only on the focal rung.
    Text(
        text = rung.durationLabel,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = if (isFocal) FontWeight.Bold else null,
        color = if (isFocal) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
    )
    Text(text = rung.formattedPrice, style = MaterialTheme.typography.bodyLarge)
    // The saving line is shown only when savingsPercent is not null; the percentage fills the
    // string resource's argument.
    rung.savingsPercent?.let { percent ->
        Text(
            text = stringResource(R.string.paywall_rung_save_percent, percent),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}
