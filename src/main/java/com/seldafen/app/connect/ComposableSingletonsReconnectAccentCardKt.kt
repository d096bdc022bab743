package com.seldafen.app.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.seldafen.app.R

// Button label reused by ReconnectAccentCard.
@Suppress("ObjectPropertyName")
internal object ComposableSingletonsReconnectAccentCardKt {
    /**
     * Built once and shared across compositions.
     */
    internal val reconnectNowLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.connect_reconnect_now))
    }
}
