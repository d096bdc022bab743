package com.seldafen.app.connect

import com.seldafen.app.shell.AppSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Whether each snapshot's connection is [com.seldafen.core.wire.ConnectionState.Connected].
 */
internal val Flow<AppSnapshot>.isConnectedFlow: Flow<Boolean>
    get() = flow { this@isConnectedFlow.collect(ConnectedFlagCollector(this)) }
