/*
 * Holds the mesh share flow's text pieces as single object-held composable lambdas, each showing
 * one localized string resource. The name placeholder takes no receiver. The five labels take a
 * RowScope receiver, so they can be passed wherever row content is expected.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

internal object ComposableSingletonsMeshShareFlow {

    /**
     * Having no receiver, it fits slots typed as a plain composable function.
     */
    internal val namePlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.mesh_share_namePlaceholder))
    }

    /**
     * The string is read at composition time, so the label follows the current configuration's
     * locale.
     */
    internal val seePlansLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_share_seePlans))
    }

    internal val copyLinkLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_share_copyLink))
    }

    internal val showQrLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_share_showQr))
    }

    internal val showCodeLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_share_showCode))
    }

    internal val doneLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_share_done))
    }
}
