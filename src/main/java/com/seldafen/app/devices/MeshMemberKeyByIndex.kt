/*
 * Resolves an index to a MeshMember in items and returns its key, which is never null.
 */
package com.seldafen.app.devices

import com.seldafen.app.mesh.MeshMember

class MeshMemberKeyByIndex(
    private val key: (member: MeshMember) -> Any,
    private val items: List<MeshMember>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
