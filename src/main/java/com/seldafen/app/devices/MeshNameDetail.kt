package com.seldafen.app.devices

/**
 * The detail behind "what is this tunnel's name and address".
 */
sealed interface MeshNameDetail {
    /** The mesh is switched off. */
    data object Off : MeshNameDetail

    /** In scope but the device has no tunnel to report. */
    data object None : MeshNameDetail

    /** The device cannot join, so there is no name or address in hand to report. */
    data object CannotJoin : MeshNameDetail

    /** The device is not a member. */
    data object NotMember : MeshNameDetail

    /** Admission has not completed yet. */
    data object Pending : MeshNameDetail

    /**
     * Admitted: the device's name, its IPv4 address, and whether the name is a public one.
     * Either value may be absent.
     */
    data class Admitted(
        val name: String?,
        val addr4: String?,
        val publicName: Boolean,
    ) : MeshNameDetail
}
