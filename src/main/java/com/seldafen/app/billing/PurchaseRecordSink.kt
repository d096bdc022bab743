package com.seldafen.app.billing

/**
 * Default per-record hook: does nothing and yields no result.
 */
@Suppress("MemberVisibilityCanBePrivate")
internal val purchaseRecordSink: suspend (PurchaseRecord) -> Any? = { null }
