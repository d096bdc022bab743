package com.seldafen.app.assistant

/** UI mode for the account plan block. */
enum class PlanOfferMode {
    /** Offer still loading; the CTA is never enabled in this mode. */
    LOADING,

    /**
     * Any mode except LOADING can enable the CTA when the model is not inert and has a CTA.
     */
    READY,

    UNPRICED,

    ENTITLED,
}
