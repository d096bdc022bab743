/*
 * Holds fixed pieces of split-tunnel screen UI as top-level composable lambdas, each showing a
 * string resource or a progress spinner. The LazyItemScope ones are meant to be passed as
 * lazy-list item content, and the RowScope one as a row slot. Every lambda takes no data of its
 * own, so the same instance can be reused on each recomposition.
 */
package com.seldafen.app.splittunnel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R

internal val searchLabel: @Composable () -> Unit =
    @Composable {
        Text(text = stringResource(R.string.settings_split_tunnel_search))
    }

/**
 * The test tag is the only handle UI tests get on this hint. The primary color sets it apart from
 * the lockdown note below.
 */
internal val splitTunnelIncludeEmptyHint: @Composable LazyItemScope.() -> Unit =
    @Composable {
        Text(
            text = stringResource(R.string.settings_split_tunnel_include_empty_hint),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .testTag("splitTunnel.includeEmptyHint"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.primary,
        )
    }

/**
 * It has no test tag, so tests must find it by its text.
 */
internal val splitTunnelLockdownNote: @Composable LazyItemScope.() -> Unit =
    @Composable {
        Text(
            text = stringResource(R.string.settings_split_tunnel_lockdown_note),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

internal val splitTunnelProgressIndicator: @Composable LazyItemScope.() -> Unit =
    @Composable {
        // The top padding is the only modifier, so the spinner keeps its own size rather than
        // filling the item's width.
        CircularProgressIndicator(modifier = Modifier.padding(top = 16.dp))
    }

internal val dismissLabel: @Composable RowScope.() -> Unit =
    @Composable {
        Text(stringResource(R.string.settings_dismiss))
    }
