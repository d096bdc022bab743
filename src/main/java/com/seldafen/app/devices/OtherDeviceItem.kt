/*
 * Renders the DeviceRow at an index as a DeviceRowCard inside a column with 16dp horizontal
 * padding. isTv selects one of two modes. On TV the column gets tvReadOnlyFocus and the card's
 * click is disabled. Otherwise the card is clickable and opens the device by passing its
 * devicePkHash to onOpenOtherDevice.
 */
package com.seldafen.app.devices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class OtherDeviceItem(
    private val items: List<DeviceRow>,
    private val isTv: Boolean,
    private val onOpenOtherDevice: (String) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val otherDeviceRow = items[index]
        Column(
            // On TV the row is focusable but not clickable
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .let { if (isTv) it.tvReadOnlyFocus() else it },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The click lambda is remembered with the callback and the row as keys, so it is
            // rebuilt only when either of them changes. On TV it is still built, even though
            // enableClick is false.
            DeviceRowCard(
                deviceRow = otherDeviceRow,
                enableClick = !isTv,
                onClick =
                    remember(onOpenOtherDevice, otherDeviceRow) {
                        { onOpenOtherDevice(otherDeviceRow.devicePkHash) }
                    },
            )
        }
    }
}
