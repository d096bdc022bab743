package com.seldafen.app.mesh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.seldafen.app.R

// Content of the copy button in the mesh address rows.
internal object ComposableSingletonsMeshAddressRowsKt {
    /**
     * RowScope receiver, so it only fits Row-based slots such as button content.
     */
    internal val copyLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_devices_copy))
    }
}
