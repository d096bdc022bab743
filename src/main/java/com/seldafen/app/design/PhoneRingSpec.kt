package com.seldafen.app.design

import androidx.compose.ui.unit.dp

/**
 * Dimensions of the phone ring.
 */
object PhoneRingSpec {
    val diameter = 156.dp
    val lineWidth = 3.dp
    /**
     * Half of lineWidth, so the track draws thinner than the ring.
     */
    val trackLineWidth = 1.5.dp
    const val DASH_SCALE = 1f
}
