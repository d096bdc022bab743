package com.seldafen.core.wire

/**
 * Catalog of additional reason ids, kept as literal strings.
 */
object ExtraReasonIds {
    /**
     * Each value is the full dotted id, and editing a constant changes that id.
     */
    const val NE_ADAPTER_CREATE_FAILED = "ne.adapter_create_failed"
    const val NE_SERVICE_UNAVAILABLE = "ne.service_unavailable"
    const val NE_WFP_INIT_FAILED = "ne.wfp_init_failed"
    const val NE_REAUTH_REQUIRED = "ne.reauth_required"
}
