/*
 * Maps each wire-level connection state onto the design kind of the same name, so the tile's owl
 * can pick its expression.
 */
@file:JvmName("TileDisplayKt")

package com.seldafen.app.tile

import com.seldafen.app.design.Kind
import com.seldafen.core.wire.ConnectionState

/** Bridge the wire-level [ConnectionState] onto the design's [Kind] for the shared owl. */
internal fun ConnectionState.toDesignKind(): Kind = when (this) {
    ConnectionState.Idle -> Kind.Idle
    ConnectionState.Preparing -> Kind.Preparing
    ConnectionState.Authorizing -> Kind.Authorizing
    ConnectionState.Handshaking -> Kind.Handshaking
    ConnectionState.Connected -> Kind.Connected
    ConnectionState.Reasserting -> Kind.Reasserting
    is ConnectionState.Degraded -> Kind.Degraded
    is ConnectionState.Blocked -> Kind.Blocked
    is ConnectionState.Revoked -> Kind.Revoked
    is ConnectionState.Failed -> Kind.Failed
    // With no else branch, this when only compiles if every ConnectionState variant is mapped, so
    // any new state must be added here.
    ConnectionState.Stopping -> Kind.Stopping
}
