/*
 * Resolves an index to a MeshMember in items and returns that member's content type, which may be
 * null.
 */
package com.seldafen.app.devices

import com.seldafen.app.mesh.MeshMember

class MeshMemberContentTypeByIndex(
    private val contentType: (member: MeshMember) -> Any?,
    private val items: List<MeshMember>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
