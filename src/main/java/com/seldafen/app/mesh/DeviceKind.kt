package com.seldafen.app.mesh

/** A member's platform. */
enum class DeviceKind { PHONE, TABLET, COMPUTER, TV, ROUTER }
