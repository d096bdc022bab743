package com.seldafen.app.mesh

/**
 * Platform tag used to pick the matching exit-capability predicate on
 * [MeshCapabilities].
 */
enum class MeshExitPlatform {
    /**
     * New entries need a branch in the exhaustive when in exitCapable.
     */
    ANDROID_PHONE_TABLET,
    ANDROID_TV,
}
