package com.seldafen.app.connect

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource

import com.seldafen.app.R

// Button label reused by ReconnectAccentCard.
@Suppress("UNCHECKED_CAST", "ObjectPropertyName")
internal object ComposableSingletonsReconnectAccentCardKt {
    /**
     * Built once and shared across compositions; tracked = false fits because the label reads only
     * a string resource.
     */
    internal val `lambda$69028168` = composableLambdaInstance(
        key = 69028168,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = stringResource(R.string.connect_reconnect_now))
        },
    ) as Function3<RowScope, Composer, Int, Unit>
}
