package com.seldafen.app.billing

/**
 * What the Play store path needs from the catalog: the product ids to query
 * and the obfuscated account id passed along with purchases.
 */
data class GoogleBillingCatalog(
    val productIds: List<String>,
    val obfuscatedAccountId: String
)
