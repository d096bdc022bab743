package com.seldafen.core.wire

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Port-rotation setting, serialized as `automatic` or `off`. */
@Serializable
enum class PortRotationSetting { @SerialName("automatic") AUTOMATIC, @SerialName("off") OFF }
