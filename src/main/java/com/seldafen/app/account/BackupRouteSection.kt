/*
 * Renders the account screen's backup route section from a BackupRouteRow: a usage line, a
 * progress bar, the reset time, and at most one state message. A local infoOpen flag is set by the
 * trailing info button. While it is true, BackupRouteInfoSheet is composed, and its upgrade and
 * dismiss callbacks clear the flag. backupRouteTint colours the bar using the same
 * exhausted-before-low order as the message block. Nothing at all is drawn when the row is null.
 */
package com.seldafen.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.seldafen.app.R
import com.seldafen.app.design.FvpnTheme
import com.seldafen.app.paywall.formatResetInstant

@Composable
fun BackupRouteSection(
    row: BackupRouteRow?,
    showsDataMeter: Boolean,
    onUpgrade: () -> Unit,
) {
    // The return comes before remember, so while row is null the sheet-open flag leaves
    // composition and starts closed again when a row comes back.
    if (row == null) return

    // This flag is the only state the section owns. The info button sets it, and each sheet
    // callback clears it.
    var infoOpen by remember { mutableStateOf(false) }
    // The total is formatted once here because both usage strings below reuse it.
    val total = formatBackupBytes(row.allowanceBytes)
    val reset = formatResetInstant(row.resetsAt)
    // The tint is null when the row is neither exhausted nor low, and the bar then falls back to
    // the theme's primary colour.
    val tint = backupRouteTint(row)

    Section(
        title = stringResource(R.string.account_section_backupRoute),
        trailing = {
            val label = stringResource(R.string.backup_info_title)
            IconButton(
                onClick = { infoOpen = true },
                modifier =
                    Modifier
                        .size(48.dp)
                        .testTag("account.backupRoute.info")
                        .semantics(mergeDescendants = false) { contentDescription = label },
            ) {
                // The icon is decorative; the enclosing IconButton already carries the spoken
                // label.
                Icon(Icons.Outlined.Info, contentDescription = null)
            }
        },
    ) {
        Column(
            modifier = Modifier.padding(vertical = 6.dp).testTag("account.backupRoute"),
        ) {
            Text(
                stringResource(R.string.backup_caption),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 8.dp).testTag("account.backupRoute.caption"),
            )
            Text(
                if (row.usedBytes <= 0L) {
                    stringResource(R.string.account_backupRoute_valueNone, total)
                } else {
                    stringResource(
                        R.string.account_backupRoute_valueLine,
                        formatBackupBytes(row.usedBytes),
                        total,
                    )
                },
            )
            // The progress is read lazily through a lambda from displayFraction converted to
            // Float, so updates redraw the bar without recomposing the caller.
            LinearProgressIndicator(
                progress = { row.displayFraction.toFloat() },
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                color = tint ?: MaterialTheme.colorScheme.primary,
            )
            Text(
                stringResource(R.string.account_backupRoute_resets, reset),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Exhausted is tested first, so a row that is both exhausted and low shows only the
            // exhausted message. A row that is neither shows no message.
            when {
                row.isExhausted -> {
                    Text(
                        stringResource(R.string.account_backupRoute_exhausted, reset),
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(top = 8.dp).testTag("account.backupRoute.exhausted"),
                    )
                    // The button appears only when the row offers an upgrade. Its label names the
                    // target tier when upgrade details exist and otherwise uses the generic
                    // string.
                    if (row.offersUpgrade) {
                        Button(
                            onClick = onUpgrade,
                            modifier = Modifier.padding(top = 8.dp).testTag("account.backupRoute.upgrade"),
                        ) {
                            Text(
                                row.upgrade?.let { stringResource(R.string.backup_action_upgrade_to, it.label) }
                                    ?: stringResource(R.string.backup_action_upgrade),
                            )
                        }
                    }
                }
                row.isLow -> {
                    Text(
                        stringResource(R.string.backup_warning_title),
                        color = FvpnTheme.extendedColors.warning,
                        modifier = Modifier.padding(top = 8.dp).testTag("account.backupRoute.low"),
                    )
                }
            }
        }
    }

    // The sheet is composed only while the flag is true, so closing it removes it from
    // composition.
    if (infoOpen) {
        BackupRouteInfoSheet(
            resetsAt = row.resetsAt,
            upgrade = row.upgrade,
            upgradeButton = row.offersUpgrade,
            showsDataMeter = showsDataMeter,
            onUpgrade = {
                infoOpen = false
                onUpgrade()
            },
            onDismiss = { infoOpen = false },
        )
    }
}

/**
 * The priority here matches the message block: error colour for exhausted, the extended warning
 * colour for low, and null otherwise, which lets callers supply their own default.
 */
@Composable
fun backupRouteTint(row: BackupRouteRow): Color? =
    when {
        row.isExhausted -> MaterialTheme.colorScheme.error
        row.isLow -> FvpnTheme.extendedColors.warning
        else -> null
    }

/**
 * Info sheet: what the backup route is, why it exists, and what happens when it runs out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackupRouteInfoSheet(
    resetsAt: Long?,
    upgrade: BackupUpgrade?,
    upgradeButton: Boolean,
    showsDataMeter: Boolean,
    onUpgrade: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to full height, with no half-open resting
    // state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = Modifier.testTag("backupRoute.infoSheet"),
    ) {
        // verticalScroll comes before padding, so the padding lies inside the scrolled content and
        // long text scrolls within the sheet.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(R.string.backup_info_title),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.semantics(mergeDescendants = false) { heading() },
            )
            Text(stringResource(R.string.backup_info_what))
            Text(
                stringResource(R.string.backup_info_whyHeading),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.semantics(mergeDescendants = false) { heading() },
            )
            Text(stringResource(R.string.backup_info_why))
            // The paragraph about what counts toward the allowance appears only when the caller
            // shows a data meter.
            if (showsDataMeter) Text(stringResource(R.string.backup_info_counts))
            Text(
                stringResource(R.string.backup_info_runsOutHeading),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.semantics(mergeDescendants = false) { heading() },
            )
            // A null or non-positive reset time is treated as having no date. For example, 0L
            // selects runsOutNoDate, while 1700000000000L is formatted into the runsOut sentence.
            val usableReset = resetsAt?.takeIf { it > 0L }
            Text(
                if (usableReset == null) {
                    stringResource(R.string.backup_info_runsOutNoDate)
                } else {
                    stringResource(R.string.backup_info_runsOut, formatResetInstant(usableReset))
                },
            )
            // The upgrade fact needs both the label and the allowance of the upgrade, so it is
            // skipped when no upgrade is given.
            if (upgrade != null) {
                Text(
                    stringResource(
                        R.string.backup_info_upgradeFact,
                        upgrade.label,
                        formatBackupBytes(upgrade.allowanceBytes),
                    ),
                )
            }
            // The button flag is independent of upgrade, so the button can appear with the generic
            // label even when no upgrade details are passed.
            if (upgradeButton) {
                Button(
                    onClick = onUpgrade,
                    modifier = Modifier.testTag("backupRoute.infoSheet.upgrade"),
                ) {
                    Text(
                        upgrade?.let { stringResource(R.string.backup_action_upgrade_to, it.label) }
                            ?: stringResource(R.string.backup_action_upgrade),
                    )
                }
            }
        }
    }
}
