/*
 * Passes a reordered list of exit entries to the mesh view model.
 */
package com.seldafen.app.settings

import com.seldafen.app.mesh.MeshViewModel

internal class SettingsBodyExitOrder(
    private val viewModel: MeshViewModel,
) : (List<String>) -> Unit {
    override fun invoke(v: List<String>) {
        viewModel.setExitOrder(v)
    }
}
