@file:JvmName("IpStoreKt")

package com.seldafen.tunnel.ip

// Alias of the IP seal.
private const val IP_SEAL_ALIAS = "com.seldafen.tunnel.ip.seal"
