package com.seldafen.core.wire

import kotlinx.serialization.Serializable

/** The carrier session a [Hop] rides, when it rides one; nothing reads its fields on this side. */
@Serializable
class Carrier
