/*
 * Bundles a mode, optional IPv4 and IPv6 addresses, DNS servers and search domains into one
 * immutable value.
 */
package com.seldafen.tunnel.mesh

data class MeshNetSettings(
    val mode: MeshMode,
    val addr4: String?,
    val addr6: String?,
    val dnsServers: List<String>,
    val searchDomains: List<String> = emptyList(),
) {
    /**
     * PENDING has null addresses, two DNS servers and no search domains.
     */
    companion object {
        // Placeholder settings before the mesh has assigned addresses.
        val PENDING = MeshNetSettings(
            MeshMode.LOCATION, null, null,
            listOf("100.80.0.53", "fd32:8e7a:a6e0::53"),
        )
    }
}
