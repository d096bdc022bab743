/*
 * Renders the list entry at an index as a read-only MeshMyDeviceRow inside a column with 16dp
 * horizontal padding. The mesh id and nowSeconds are fixed at construction, so every row drawn by
 * one instance uses the same time reference.
 */
package com.seldafen.app.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.seldafen.app.mesh.MeshMember
import com.seldafen.app.mesh.MeshMyDeviceRow

class MeshMyDeviceItem(
    private val items: List<MeshMember>,
    private val meshId: String,
    private val nowSeconds: Long,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val member = items[index]
        // Unlike OtherDeviceItem, tvReadOnlyFocus is applied on every device, because this class
        // has no isTv flag to switch it off.
        Column(
            modifier =
                Modifier
                    .padding(horizontal = 16.dp)
                    .tvReadOnlyFocus(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Read-only here: the row is not clickable and a tap does nothing.
            MeshMyDeviceRow(
                m = member,
                onTapDevice = {},
                meshId = meshId,
                nowSeconds = nowSeconds,
                clickable = false,
            )
        }
    }
}
