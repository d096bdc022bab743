/*
 * Draws the mesh name/address card of a device detail screen from a MeshNameDetail, such as one
 * built by DeviceMeshInfo.thisDevice or otherDevice. The card always shows the section title, then
 * exactly one body chosen by the detail's variant. The isTv flag changes only two things: whether
 * the address rows are copyable, and which pending message is shown. Each state carries its own
 * test tag so UI tests can tell the bodies apart.
 */
package com.seldafen.app.devices

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R
import com.seldafen.app.mesh.MeshAddressRows

/**
 * The mesh name/address section. Renders the four wire-state fallbacks;
 * real name / copyable addresses / visibility caption for admitted devices.
 * Renders nothing for [MeshNameDetail.None].
 */
@Composable
fun DeviceMeshSection(detail: MeshNameDetail, isTv: Boolean) {
    // Returning before the Card means a None detail draws nothing at all, not even the title,
    // rather than an empty card.
    if (detail == MeshNameDetail.None) return
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .testTag("device.detail.meshName"),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(
                stringResource(R.string.devices_detail_section_meshName),
                style = MaterialTheme.typography.titleMedium,
            )
            when (detail) {
                is MeshNameDetail.Admitted -> {
                    // The presenter turns empty names or addresses into null, and orEmpty turns
                    // them back into empty strings, because MeshAddressRows takes non-null text.
                    // Rows are copyable only when not on TV.
                    MeshAddressRows(
                        fullName = detail.name.orEmpty(),
                        addr4 = detail.addr4.orEmpty(),
                        copyable = !isTv,
                        testTagPrefix = "device.detail.mesh",
                    )
                    // This caption follows the address rows. Its copy depends only on publicName,
                    // for example public copy when publicName is true.
                    Text(
                        stringResource(
                            if (detail.publicName) {
                                R.string.devices_detail_meshName_public
                            } else {
                                R.string.devices_detail_meshName_private
                            },
                        ),
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // A pending detail shows one line of text. TV has its own string, so a change to
                // one pending message does not change the other.
                MeshNameDetail.Pending -> Text(
                    stringResource(
                        if (isTv) {
                            R.string.devices_detail_meshName_pendingTv
                        } else {
                            R.string.devices_detail_meshName_pending
                        },
                    ),
                    modifier = Modifier.testTag("device.detail.meshName.pending"),
                )
                MeshNameDetail.Off -> Text(
                    stringResource(R.string.devices_detail_meshName_off),
                    modifier = Modifier.testTag("device.detail.meshName.off"),
                )
                MeshNameDetail.NotMember -> Text(
                    stringResource(R.string.devices_detail_meshName_notMember),
                    modifier = Modifier.testTag("device.detail.meshName.notMember"),
                )
                MeshNameDetail.CannotJoin -> Text(
                    stringResource(R.string.devices_detail_meshName_cannotJoin),
                    modifier = Modifier.testTag("device.detail.meshName.cannotJoin"),
                )
                MeshNameDetail.None -> {} // unreachable: the guard above returns
            }
        }
    }
}
