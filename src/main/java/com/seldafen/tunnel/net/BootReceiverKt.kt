@file:JvmName("BootReceiverKt")

package com.seldafen.tunnel.net

/**
 * The boot reconnect's predicate: data use was accepted and a location was recorded.
 */
internal fun bootShouldConnect(dataUseAccepted: Boolean, location: String?): Boolean = dataUseAccepted && location != null
