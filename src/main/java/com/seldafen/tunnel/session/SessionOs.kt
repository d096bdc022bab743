package com.seldafen.tunnel.session

import com.seldafen.core.wire.ReasonCode

/**
 * All the OS ports a session uses, combined in one interface.
 */
internal interface SessionOs : ConnectOs, DeviceOs, LifecycleOs, PersistOs

/**
 * The reason code used when there is no slot.
 */
val NO_SLOT: ReasonCode = ReasonCode.NE_CONFIG_STALE
