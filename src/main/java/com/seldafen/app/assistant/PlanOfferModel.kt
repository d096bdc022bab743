package com.seldafen.app.assistant

/**
 * Everything the plan block needs, with copy pre-resolved as [CopyRef]s. An inert model is
 * always [CTA-disabled][ctaEnabled] too.
 */
data class PlanOfferModel(
    val mode: PlanOfferMode,
    /** Non-interactive model. */
    val inert: Boolean,
    val header: CopyRef,
    val trigger: CopyRef?,
    val rows: List<PlanOfferRow>,
    val periods: List<CopyRef>,
    val terms: List<CopyRef>,
    val stayFree: CopyRef?,
    val cta: CopyRef?,
) {
    /** Enabled only when not inert, not loading, and a CTA is present. */
    val ctaEnabled: Boolean
        get() = !inert && mode != PlanOfferMode.LOADING && cta != null
}
