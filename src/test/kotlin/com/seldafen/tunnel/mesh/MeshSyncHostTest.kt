/*
 * Checks that EngineSyncTransports.syncRequest reads the build's mesh sync URL into its host and
 * its path with the query kept, and gives null for a URL on another host.
 */
package com.seldafen.tunnel.mesh

import com.seldafen.tunnel.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MeshSyncHostTest {
    @Test
    fun theSyncUrlTheRootDialsPassesThePin() {
        val request = EngineSyncTransports.syncRequest(BuildConfig.MESH_SYNC_URL + "?mesh=m1")
        assertEquals("sync.mesh.example", request?.host)
        assertEquals("/v1/socket?mesh=m1", request?.path)
    }

    @Test
    fun anotherHostIsRefused() {
        assertNull(EngineSyncTransports.syncRequest("wss://sync.vendor.example/v1/socket?mesh=m1"))
    }
}
