/*
 * Holds the mesh locations list's composable lambdas as single object-held instances. The two
 * headers run inside a lazy list item and pass localized titles to MeshSectionHeader.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

internal object ComposableSingletonsMeshLocationsSections {

    internal val myExitsHeader: @Composable LazyItemScope.() -> Unit = {
        MeshSectionHeader(stringResource(R.string.mesh_locations_myExits))
    }

    internal val sharedWithMeHeader: @Composable LazyItemScope.() -> Unit = {
        MeshSectionHeader(stringResource(R.string.mesh_locations_sharedWithMe))
    }

    /**
     * Emits no UI when invoked. Unlike the headers, it takes no receiver.
     */
    internal val emptyContent: @Composable () -> Unit = {}
}
