package com.seldafen.app.mesh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

/**
 * Each label lambda captures nothing and is built once, so the same instance is passed on every
 * recomposition. The text still follows the current locale, because stringResource runs at
 * composition.
 */
internal object ComposableSingletonsMeshShareFlow {

    internal val `lambda$434683062`: @Composable () -> Unit = {
        Text(stringResource(R.string.mesh_share_namePlaceholder))
    }

    internal val `lambda$9267528`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_share_seePlans))
    }

    internal val `lambda$_955057520`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_share_copyLink))
    }

    internal val `lambda$198179992`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_share_showQr))
    }

    internal val `lambda$266410474`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_share_showCode))
    }

    internal val `lambda$194796503`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_share_done))
    }
}
