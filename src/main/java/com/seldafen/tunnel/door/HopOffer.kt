/*
 * Holds one hop setting with its offered and applies flags.
 */
package com.seldafen.tunnel.door

import com.seldafen.core.wire.HopSetting

data class HopOffer(val setting: HopSetting, val offered: Boolean, val applies: Boolean)
