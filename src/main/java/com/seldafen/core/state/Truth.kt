/*
 * Groups headline, caption, proof and optional told text, and both flags default to false.
 */
package com.seldafen.core.state

data class Truth(
    val headline: Headline,
    val caption: Caption,
    val proof: ProofView,
    val told: String?,
    val moved: Boolean = false,
    val offerSwitch: Boolean = false,
)
