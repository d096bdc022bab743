/*
 * Keeps the devices screen's fixed list rows, search label and retry button content as composable
 * lambdas created once in an object, so callers reuse the same instances. Row values take a
 * LazyItemScope receiver, matching the content of a lazy list item.
 */
package com.seldafen.app.devices

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.seldafen.app.R
import com.seldafen.app.mesh.MeshSharedWithMeDevicesHeader

/** List items, labels and button contents shared by the devices screen. */
internal object ComposableSingletonsDevicesScreen {

    /**
     * The test tag gives UI tests a stable handle on the hint row, independent of its localized
     * text.
     */
    val removeHintItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.devices_list_tvRemoveHint),
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .testTag("devices.tvRemoveHint"),
            style = MaterialTheme.typography.bodySmall
        )
    }

    val searchLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.devices_list_searchLabel))
    }

    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.devices_list_loading),
            modifier = Modifier.padding(16.dp)
        )
    }

    val retryText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.devices_list_retry))
    }

    /**
     * The Column only applies 16 dp horizontal padding around the header, matching the hint row's
     * horizontal inset.
     */
    val sharedWithMeHeaderItem: @Composable LazyItemScope.() -> Unit = {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            MeshSharedWithMeDevicesHeader()
        }
    }
}
