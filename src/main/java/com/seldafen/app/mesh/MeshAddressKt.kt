@file:JvmName("MeshAddressKt")

package com.seldafen.app.mesh

/** Second line of a member row: full name and status. An empty name shows only the status,
 *  never a dangling "· status". */
fun memberSecondLine(fullName: String, status: String): String = when {
    fullName.isEmpty() -> status
    // An empty status likewise drops the separator and shows only the name.
    status.isEmpty() -> fullName
    else -> "$fullName · $status"
}
