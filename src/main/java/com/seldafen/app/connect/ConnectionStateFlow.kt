package com.seldafen.app.connect

import com.seldafen.app.shell.AppSnapshot
import com.seldafen.core.wire.ConnectionState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * The tunnel connection state of each snapshot.
 */
internal val Flow<AppSnapshot>.connectionState: Flow<ConnectionState>
    get() = flow { this@connectionState.collect(ConnectionStateCollector(this)) }
