/*
 * Turns wire words and wire grants into snapshot model types, and holds the shared JSON parser
 * that skips unknown keys.
 */
@file:JvmName("MeshSnapshotKt")

package com.seldafen.tunnel.mesh

import kotlinx.serialization.json.Json

/**
 * Any other word, null included, falls back to LOCATION.
 */
internal fun String?.modeOf(): MeshMode = when (this) {
    "exit" -> MeshMode.EXIT
    "serving_only" -> MeshMode.SERVING_ONLY
    else -> MeshMode.LOCATION
}

/**
 * Null yields no path; any other unknown word, such as "idle", yields DOWN.
 */
internal fun pathOf(word: String?): MeshPath? = when (word) {
    null -> null
    "direct" -> MeshPath.DIRECT
    "relayed" -> MeshPath.RELAYED
    else -> MeshPath.DOWN
}

/** Maps a wire grant to the snapshot model. */
internal fun GrantWire.model() = MeshSnapshotGrant(
    grantId, exitMember, name, scope, state, endsAt,
    label = label, devices = devices, maxDevices = maxDevices, createdAt = createdAt,
)

internal val wireJson = Json { ignoreUnknownKeys = true }
