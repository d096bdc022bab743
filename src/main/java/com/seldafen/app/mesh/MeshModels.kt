package com.seldafen.app.mesh

/** Lowercase wire spelling of a [DeviceKind]. */
fun DeviceKind.fromWire(): String = name.lowercase()

/** Parse the wire spelling back to a [DeviceKind] (unknown → COMPUTER, a neutral default). */
fun deviceKindFromWire(raw: String): DeviceKind = when (raw) {
    "router" -> DeviceKind.ROUTER
    "tablet" -> DeviceKind.TABLET
    "computer" -> DeviceKind.COMPUTER
    "tv" -> DeviceKind.TV
    "phone" -> DeviceKind.PHONE
    else -> DeviceKind.COMPUTER
}

/** The device's full mesh name (`dns.meshId.mesh.example`), blank when the label or mesh id is blank. */
val MeshSelf.fullName: String get() = meshFullName(dns, meshId)

/** A peer's full mesh name, the same format built from their DNS label and the mesh id. */
fun MeshMember.fullName(meshId: String): String = meshFullName(dns, meshId)

/**
 * For example, label "laptop" and mesh id "abc" give "laptop.abc.mesh.example".
 */
private fun meshFullName(label: String, meshId: String): String =
    if (label.isBlank() || meshId.isBlank()) "" else "$label.$meshId.mesh.example"

/**
 * Whether the header name rows (leaf name + full mesh name) show: only with the
 * mesh on and this device admitted with a member id.
 */
fun showsNameRows(meshOn: Boolean, self: MeshSelf?): Boolean =
    meshOn && self?.state == MemberState.ADMITTED && !self?.memberId.isNullOrEmpty()

/** A member admitted within the last seven days. */
private const val NEW_MEMBER_SECONDS = 7 * 24 * 3600L
/**
 * Seven days is 604800 seconds, so a member 604799 seconds old is new and one 604800 old is not.
 * Zero never counts as new, but a joinedAt later than now does.
 */
fun isNewMember(joinedAt: Long, nowSeconds: Long): Boolean =
    joinedAt > 0 && nowSeconds - joinedAt < NEW_MEMBER_SECONDS
