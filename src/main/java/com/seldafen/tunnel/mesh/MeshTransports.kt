/*
 * Adds opening a sync connection for a mesh id to the naming contract.
 */
package com.seldafen.tunnel.mesh

interface MeshTransports : MeshNames {
    fun openSync(meshIdHex: String, listener: SyncListener): SyncConn
}
