package com.seldafen.app.mesh

/** Where the mesh snapshot's sync stands. */
enum class SyncState { SYNCING, SYNCED, STALE, UNREACHABLE }
