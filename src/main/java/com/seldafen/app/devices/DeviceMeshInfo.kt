package com.seldafen.app.devices

import com.seldafen.app.R
import com.seldafen.app.mesh.MemberState
import com.seldafen.app.mesh.MeshSelf
import com.seldafen.app.mesh.fullName
import com.seldafen.app.mesh.showsNameRows

/**
 * Pure, platform-free presenter for the mesh name/address section.
 */
object DeviceMeshInfo {

    /**
     * Own device detail precedence: the local self-report when it shows name
     * rows, else pending while a join is pending, else the server's state.
     */
    fun thisDevice(meshOn: Boolean, self: MeshSelf?, publicName: Boolean, server: DeviceMeshWire?): MeshNameDetail {
        // A local self-report that shows name rows wins over the server's state; empty name or
        // address become null, to match what detail does.
        if (self != null && showsNameRows(meshOn, self)) {
            return MeshNameDetail.Admitted(
                name = self.fullName.ifEmpty { null },
                addr4 = self.addr4.ifEmpty { null },
                publicName = publicName,
            )
        }
        // Pending is taken from local state only while the mesh is on; otherwise the server's
        // state decides.
        return if (meshOn && self?.state == MemberState.PENDING) {
            MeshNameDetail.Pending
        } else {
            detail(server)
        }
    }

    /**
     * Other devices use the server's state only. When the mesh is off, a
     * router device cannot join; any other device is not a member.
     */
    fun otherDevice(mesh: DeviceMeshWire?, platform: String?): MeshNameDetail {
        val d = detail(mesh)
        // Only Off is remapped; Admitted, Pending and None pass through unchanged. A null platform
        // counts as not a router.
        if (d == MeshNameDetail.Off) {
            return if (platform?.let(::isRouterPlatform) == true) {
                MeshNameDetail.CannotJoin
            } else {
                MeshNameDetail.NotMember
            }
        }
        return d
    }

    /**
     * Other-device note: the mesh variant for admitted devices, the plain one
     * otherwise.
     */
    fun otherNoteRes(detail: MeshNameDetail): Int = if (detail is MeshNameDetail.Admitted) {
        R.string.devices_detail_otherNoteMesh
    } else {
        R.string.devices_detail_otherNote
    }

    /**
     * A null wire, a null state or any unrecognised state string gives None, which hides the
     * section; matching is exact and case-sensitive.
     */
    fun detail(mesh: DeviceMeshWire?): MeshNameDetail = when (mesh?.state) {
        "admitted" -> MeshNameDetail.Admitted(
            name = mesh.name?.ifEmpty { null },
            addr4 = mesh.addr4?.ifEmpty { null },
            publicName = mesh.publicName,
        )
        "pending" -> MeshNameDetail.Pending
        "off" -> MeshNameDetail.Off
        else -> MeshNameDetail.None
    }
}
