/*
 * Adapts a member callback to an id callback by forwarding only the member's memberId.
 */
package com.seldafen.app.devices

import com.seldafen.app.mesh.MeshMember

class OpenMeshDeviceAction(
    private val onOpenMeshDevice: (String) -> Unit,
) : (MeshMember) -> Unit {

    override fun invoke(member: MeshMember) {
        onOpenMeshDevice(member.memberId)
    }
}
