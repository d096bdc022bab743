/*
 * Enumerates three mesh modes; MeshNetSettings holds one, with LOCATION while pending.
 */
package com.seldafen.tunnel.mesh

enum class MeshMode {
    LOCATION,
    EXIT,
    SERVING_ONLY,
    ;
}
