/*
 * Keeps fixed composable pieces of the TV locations screen in one object, so each lambda is built
 * once and reused. One is a lazy-list spacer item, one shows an error headline, and one is a retry
 * label that takes a BoxScope receiver.
 */
package com.seldafen.app.tv

import androidx.compose.foundation.layout.BoxScope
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
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.core.wire.ReasonCode

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsTvLocationsScreenKt {
    internal val TvLocationsFooter: @Composable
    LazyItemScope.() -> Unit = {
        Spacer(
            modifier = Modifier.height(24.dp),
        )
    }

    /**
     * The headline always comes from ReasonCopy for the constant CP_CATALOG_UNSIGNED code, never
     * from an error passed in. The onErrorContainer colour expects an error-container background
     * behind it.
     */
    internal val tvCatalogUnsignedBannerContent: @Composable
    () -> Unit = {
        Text(
            text = ReasonCopy.of(ReasonCode.CP_CATALOG_UNSIGNED).headline,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onErrorContainer,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }

    /**
     * Because the receiver is BoxScope, this lambda only fits a Box-style content slot.
     */
    internal val tvLocationsRetryContent: @Composable
    BoxScope.() -> Unit = {
        Text(
            text = stringResource(R.string.tv_locations_retry),
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp),
        )
    }
}
