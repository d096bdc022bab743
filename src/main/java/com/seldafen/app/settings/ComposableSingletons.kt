/*
 * Holds fixed pieces of settings-screen UI as composable lambdas, most showing a single localized
 * string. Because the object is initialized once, each property keeps one lambda instance that
 * callers can pass into slots. The receiver type shows where each piece fits: RowScope for button
 * content, ColumnScope for stacked content, and LazyItemScope for lazy list items. None of them
 * holds state, so all text comes from string resources read when the lambda composes.
 */
package com.seldafen.app.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.seldafen.app.R
import com.seldafen.app.edition.Edition

/** Shared, state-free composable content used by the settings screen. */
object ComposableSingletonsSettingsScreenKt {
    /**
     * Typed with a RowScope receiver so it can be passed directly as a button's content slot, like
     * the other label values below.
     */
    internal val shareCaptureLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_capture_share))
    }

    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_back))
    }
    /**
     * Has no receiver scope, unlike its neighbours, so it fits only slots declared as plain
     * composable lambdas.
     */
    internal val customDnsHint: @Composable () -> Unit = {
        Text(text = stringResource(R.string.settings_dns_custom_hint))
    }

    internal val reconnectLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_reconnect_button))
    }

    internal val reconnectingText: @Composable ColumnScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_reconnect_in_progress))
    }

    internal val openVpnSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_open_vpn_settings))
    }

    /**
     * This value, `dismissLabelAgain` and `dismissLabelThird` show the same dismiss text but are
     * separate values, so changing one leaves the other two as they are.
     */
    internal val dismissLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_dismiss))
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_retry))
    }

    internal val dismissLabelAgain: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_dismiss))
    }

    internal val dismissLabelThird: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.settings_dismiss))
    }

    /**
     * Its text is whatever editionFootnote returns for the settings_edition_direct string and
     * Edition.partner, shown in the small body style.
     */
    internal val editionFootnoteItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = editionFootnote(stringResource(R.string.settings_edition_direct), Edition.partner),
            style = MaterialTheme.typography.bodySmall,
        )
    }

    /**
     * Wraps PostQuantumSection so it can be handed to a lazy list as a ready-made item.
     */
    internal val postQuantumSectionItem: @Composable LazyItemScope.() -> Unit = {
        PostQuantumSection()
    }

    /**
     * The title and footer stack in the caller's Column, with 8 dp of padding above the footer.
     */
    internal val postQuantumTitleAndFooter: @Composable ColumnScope.() -> Unit = {
        Text(
            text = stringResource(R.string.settings_pq_title),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = stringResource(R.string.settings_pq_footer),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top=8.dp),
        )
    }

    internal val turnOnLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.notice_settings_turnOn))
    }

    internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.notice_settings_openSettings))
    }

    /**
     * Uses the same string as openSettingsLabel but is a separate value, so either can change
     * alone.
     */
    internal val openChannelSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.notice_settings_openSettings))
    }
}
