/*
 * Draws the backup-route parts of the Connect screen from the values passed in, and holds no state
 * of its own. The card body and the card actions both read one BackupRouteUi: body text depends on
 * resetsAt and upgrade, and the button pair depends on upgradeButton. Every tap goes back out
 * through a lambda, so the caller owns each change of state. Each surface and button carries a
 * "connect."-prefixed test tag, so UI tests can find it in every variant.
 */
package com.seldafen.app.connect

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.seldafen.app.R
import com.seldafen.app.account.formatBackupBytes
import com.seldafen.app.design.FvpnTheme
import com.seldafen.app.paywall.formatResetInstant

/**
 * Stateless backup-route surfaces for the Connect screen: the Info band's
 * card body and actions, the Warning band line, and the "route in use"
 * footnote.
 */

/**
 * The Info band card: a heading, a body naming the reset date when
 * [BackupRouteUi.resetsAt] is known, an optional upgrade fact line, and an
 * optional "About" action shown when [showAbout] is true.
 */
@Composable
fun BackupRouteCardBody(
    ui: BackupRouteUi,
    onAbout: () -> Unit,
    showAbout: Boolean = true,
) {
    // The tag sits on the whole Surface, so tests find the card whichever optional rows are
    // present.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("connect.backupCard"),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
            Text(
                text = stringResource(R.string.backup_card_title),
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
            )
            // Copying into a local lets the null check below smart-cast it to non-null for
            // formatResetInstant, which a property read does not allow in every case.
            val resetsAt = ui.resetsAt
            Text(
                text = if (resetsAt == null) {
                    // With no known reset date the card falls back to a body string that takes no
                    // date argument, rather than formatting a null.
                    stringResource(R.string.backup_card_bodyNoDate)
                } else {
                    stringResource(
                        R.string.backup_card_body,
                        formatResetInstant(resetsAt),
                    )
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A local again, so the null check smart-casts upgrade for label and allowanceBytes.
            val upgrade = ui.upgrade
            // When upgrade is null the fact line is left out entirely, with no placeholder and no
            // leftover padding.
            if (upgrade != null) {
                // The upgrade tier's label and its backup allowance.
                Text(
                    text = stringResource(
                        R.string.backup_info_upgradeFact,
                        upgrade.label,
                        formatBackupBytes(upgrade.allowanceBytes),
                    ),
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .testTag("connect.backupCard.fact"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (showAbout) {
                // The 48dp minimum height keeps the touch target usable even though a TextButton's
                // content can be smaller.
                TextButton(
                    onClick = onAbout,
                    modifier = Modifier
                        .sizeIn(minHeight = 48.dp)
                        .testTag("connect.backupCard.about"),
                    content = ComposableSingletonsBackupRouteCardKt.aboutBackupRouteLabel,
                )
            }
        }
    }
}

/**
 * The Info band's actions; [BackupRouteUi.upgradeButton] picks the variant.
 *
 * `true`: **Upgrade** primary ([onUpgrade]), **Choose another location**
 * secondary ([onOpenLocations]).
 * `false`: **Choose another location** primary ([onOpenLocations]),
 * **Try again** secondary ([onTryAgain]).
 *
 * **Choose another location** keeps the `connect.chooseAnotherLocation`
 * test tag in both variants.
 */
@Composable
fun BackupRouteCardActions(
    ui: BackupRouteUi,
    onUpgrade: () -> Unit,
    onOpenLocations: () -> Unit,
    onTryAgain: () -> Unit,
) {
    // The colors are inverted: onSurface behind and surface in front. Whichever Button is primary
    // in the chosen variant gets this same look, so the primary action always stands out the same
    // way.
    val colors = ButtonDefaults.buttonColors(
        containerColor = MaterialTheme.colorScheme.onSurface,
        contentColor = MaterialTheme.colorScheme.surface,
    )
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only upgradeButton picks the variant. When it is false, ui.upgrade is ignored here even
        // if set, and only the body's fact line still uses it.
        if (ui.upgradeButton) {
            Button(
                onClick = onUpgrade,
                modifier = Modifier
                    .sizeIn(minHeight = 48.dp)
                    .testTag("connect.backupCard.upgrade"),
                colors = colors,
            ) {
                // With upgradeButton true and upgrade null, the generic backup_action_upgrade
                // label is shown. With upgrade set, backup_action_upgrade_to is formatted with
                // upgrade.label.
                val upgrade = ui.upgrade
                Text(
                    if (upgrade == null) {
                        stringResource(R.string.backup_action_upgrade)
                    } else {
                        stringResource(R.string.backup_action_upgrade_to, upgrade.label)
                    },
                )
            }
            // This carries the same tag as the primary button in the other branch. Only one branch
            // is composed, so the tag stays unique on screen while tests need no variant check.
            OutlinedButton(
                onClick = onOpenLocations,
                modifier = Modifier
                    .sizeIn(minHeight = 48.dp)
                    .testTag("connect.chooseAnotherLocation"),
                content = ComposableSingletonsBackupRouteCardKt.chooseAnotherLocationLabel,
            )
        } else {
            Button(
                onClick = onOpenLocations,
                modifier = Modifier
                    .sizeIn(minHeight = 48.dp)
                    .testTag("connect.chooseAnotherLocation"),
                colors = colors,
                content = ComposableSingletonsBackupRouteCardKt.chooseAnotherLocationLabelAgain,
            )
            // Try again is reachable only in the variant without Upgrade, through onTryAgain.
            OutlinedButton(
                onClick = onTryAgain,
                modifier = Modifier
                    .sizeIn(minHeight = 48.dp)
                    .testTag("connect.tryAgain"),
                content = ComposableSingletonsBackupRouteCardKt.tryAgainLabel,
            )
        }
    }
}

/**
 * The Warning band: a quiet inline line with the remaining allowance and
 * the reset date. "See plans" ([onSeePlans]) shows only when
 * [BackupWarning.seePlans] is set; "Dismiss" ([onDismiss]) always shows.
 */
@Composable
fun BackupRouteWarningLine(
    warning: BackupWarning,
    onSeePlans: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Unlike the card body, the warning has no null branch: leftBytes and resetsAt are formatted
    // directly, so a BackupWarning always shows both values.
    Surface(
        modifier = Modifier
            .fillMaxWidth().testTag("connect.backupWarning"),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // The title takes the theme's extended warning color, while the body keeps
            // onSurfaceVariant. The band's emphasis rests on this one line.
            Text(
                text = stringResource(R.string.backup_warning_title),
                color = FvpnTheme.extendedColors.warning,
                style = MaterialTheme.typography.titleSmall,
            )
            // The remaining bytes go through the same formatBackupBytes as the card's allowance,
            // so both read in the same units.
            Text(
                text = stringResource(
                    R.string.backup_warning_body,
                    formatBackupBytes(warning.leftBytes),
                    formatResetInstant(warning.resetsAt),
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Arrangement.End keeps the actions right-aligned. When seePlans is false, Dismiss
            // alone moves to the right edge instead of leaving a gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // seePlans only hides the plans button; onSeePlans is still required but goes
                // unused in that case.
                if (warning.seePlans) {
                    TextButton(
                        onClick = onSeePlans,
                        modifier =
                            Modifier
                                .sizeIn(minHeight = 48.dp)
                                .testTag("connect.backupWarning.plans"),
                        content = ComposableSingletonsBackupRouteCardKt.upgradeLabel,
                    )
                }
                // Dismiss has no condition, so the warning can always be closed through onDismiss.
                TextButton(
                    onClick = onDismiss,
                    modifier =
                        Modifier
                            .sizeIn(minHeight = 48.dp)
                            .testTag("connect.backupWarning.dismiss"),
                    content = ComposableSingletonsBackupRouteCardKt.dismissWarningLabel,
                )
            }
        }
    }
}

/**
 * The "route in use" footnote. A non-null [onClick] appends an "ⓘ" marker
 * and makes the whole line tappable; null shows the plain line with no
 * affordance.
 */
@Composable
fun BackupRouteInUseLine(onClick: (() -> Unit)?) {
    // The marker is joined onto the resolved string. For example, a resource text "X" becomes "X
    // ⓘ" when onClick is non-null and stays "X" when it is null.
    val text =
        stringResource(R.string.backup_inUse) +
            if (onClick != null) " ⓘ" else ""
    Text(
        text = text,
        modifier =
            Modifier
                .padding(top = 4.dp)
                .then(
                    if (onClick != null) {
                        // The minimum height and the click handler are added only when the line is
                        // tappable. A plain footnote keeps its natural height.
                        Modifier
                            .sizeIn(minHeight = 48.dp)
                            .clickable(onClick = onClick)
                    } else {
                        // An empty Modifier keeps the chain intact, so the padding before and the
                        // testTag after apply in both cases.
                        Modifier
                    },
                ).testTag("connect.backupInUse"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
