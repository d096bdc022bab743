/*
 * Holds two composable lambdas that render a TvMeshSectionHeader with a localized title, for use
 * as lazy-list item content in the shared-with-me and my-exits sections.
 */
package com.seldafen.app.mesh.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.seldafen.app.R

/**
 * Because these are object properties, each lambda is created once and the same instance is handed
 * out on every use.
 */
internal object ComposableSingletonsTvMeshLocations {

    internal val sharedWithMeHeader: @Composable LazyItemScope.() -> Unit = {
        TvMeshSectionHeader(
            stringResource(
                R.string.mesh_locations_sharedWithMe
            )
        )
    }

    internal val myExitsHeader: @Composable LazyItemScope.() -> Unit = {
        TvMeshSectionHeader(
            stringResource(
                R.string.mesh_locations_myExits
            )
        )
    }
}
