/*
 * Holds prebuilt composable lambdas that each render one localized label, looked up with
 * stringResource when the lambda composes, so the text follows the current locale. Because they
 * live in objects, each lambda instance is created once and reused by every caller. The RowScope
 * receivers match slots such as Material 3 button content, and the LazyItemScope receiver matches
 * a lazy list item.
 */
package com.seldafen.app.mesh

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

/**
 * Shared composable lambdas used by the mesh sharing screen.
 */
object ComposableSingletons {
    object MeshSharingScreen {
        internal val tabIShare = @Composable {
            Text(stringResource(R.string.mesh_sharing_tabIShare))
        }

        internal val tabSharedWithMe = @Composable {
            Text(stringResource(R.string.mesh_sharing_tabSharedWithMe))
        }

        internal val removeAccess: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.mesh_sharing_removeAccess))
        }

        internal val keep: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.mesh_sharing_keep))
        }

        internal val stopSharingConfirm: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.mesh_sharing_stopSharing_confirm))
        }

        /**
         * A separate lambda that renders the same text as keep.
         */
        internal val keepAgain: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.mesh_sharing_keep))
        }

        /**
         * Unlike the button labels, it styles its text as titleSmall and pads 16dp above and 4dp
         * below, so most of the space sits between the header and what comes before it.
         */
        internal val historyHeader: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = stringResource(R.string.mesh_sharing_historyHeader),
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 16.dp, bottom = 4.dp)
            )
        }

        internal val approve: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.mesh_sharing_approve))
        }

        internal val removeAccessSecond: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.mesh_sharing_removeAccess))
        }

        internal val inviteCancel: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.mesh_sharing_inviteCancel))
        }

        internal val shareAgain: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.mesh_sharing_shareAgain))
        }

        internal val enterCode: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.mesh_sharing_enterCode))
        }

        /**
         * Reads its text from the mesh devices strings rather than the mesh sharing ones.
         */
        internal val removeFromMyList: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.mesh_devices_removeFromMyList))
        }
    }
}
