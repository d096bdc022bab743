/*
 * Three path states, DIRECT, RELAYED and DOWN, carrying no data.
 */
package com.seldafen.tunnel.mesh

enum class MeshPath {
    DIRECT,
    RELAYED,
    DOWN,
}
