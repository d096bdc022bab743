package com.seldafen.app.mesh

/** A member's platform. */
internal enum class DeviceKind { PHONE, TABLET, COMPUTER, TV, ROUTER }
