/*
 * Supplies localized labels for device-list actions as Text composables. The RowScope receiver
 * means each one can only be called inside a row, such as a button's content.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

@Composable
fun RowScope.shareWithPersonText() = Text(text = stringResource(id = R.string.mesh_deviceDetail_shareWithPerson))

@Composable
fun RowScope.seePlansText() = Text(text = stringResource(id = R.string.mesh_share_seePlans))

@Composable
fun RowScope.removePendingText() = Text(text = stringResource(id = R.string.mesh_pending_remove))

@Composable
fun RowScope.allowPendingText() = Text(text = stringResource(id = R.string.mesh_pending_allow))

@Composable
fun RowScope.removeFromMyListText() = Text(text = stringResource(id = R.string.mesh_devices_removeFromMyList))
