/*
 * Builds one JSON config string from mesh keys, a credential and an issuer key string, encoding
 * each byte array with MeshStore.b64.
 */
package com.seldafen.tunnel.mesh

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object MeshConfig {

    fun json(keys: MeshKeys, credential: ByteArray, issuerPkB64: String): String = buildJsonObject {
        put("mesh_sk", MeshStore.b64(keys.meshSk))
        put("note_sk", MeshStore.b64(keys.noteSk))
        put("note_pk", MeshStore.b64(keys.notePk))
        put("mesh_issuer_pk", issuerPkB64)
        put("credential", MeshStore.b64(credential))
        // Both flags are written as false on every call.
        put("skip_lan_candidates", false)
        put("split_dns", false)
    }.toString()
}
