/*
 * Holds the fixed pieces of the TV diagnostic screen as composable lambdas kept in one object, so
 * each lambda exists once and callers reuse the same instance instead of building a new one on
 * every recomposition. Most take a LazyItemScope receiver, so they can be passed as item content
 * in a lazy list. One takes no receiver and fits a plain composable slot. None reads state or
 * arguments: each draws only string resources, theme styles and fixed spacing.
 */
package com.seldafen.app.tv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.seldafen.app.R

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsTvDiagnosticScreenKt {
    internal val consentRoutingText: @Composable
    LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.tv_diag_consent_routing),
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * This is the only lambda here without a receiver, and it pads all four sides by 16dp rather
     * than only the top.
     */
    internal val storagePurgedText: @Composable
    () -> Unit = {
        Text(
            text = stringResource(R.string.tv_diag_storage_purged),
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(16.dp),
        )
    }

    internal val diagnosticTitle: @Composable
    LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.tv_diag_title),
            style = MaterialTheme.typography.headlineMedium,
        )
    }

    /**
     * Putting the 16dp gap and TvStoragePurgedNotice in one item keeps the spacing attached to the
     * notice wherever that item is placed.
     */
    internal val storagePurgedNoticeItem: @Composable
    LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(16.dp),
        )
        TvStoragePurgedNotice()
    }

    internal val codeNoteText: @Composable
    LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.tv_diag_code_note),
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * This item is only a 24dp vertical gap.
     */
    internal val spacer24: @Composable
    LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(24.dp),
        )
    }

    internal val disclosureText: @Composable
    LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.tv_diag_disclosure),
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    internal val footerText: @Composable
    LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.tv_diag_footer),
            modifier = Modifier.padding(top = 12.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
