package com.seldafen.app.billing

import com.seldafen.app.account.ControlPlaneClient
import com.seldafen.app.account.ControlPlaneOutcome
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.registry.AppRegistry
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier
import kotlinx.serialization.json.Json

/**
 * Fetches the Google Play product catalog from the control plane and forwards
 * purchases to it for verification. The tier of a product id is the control
 * plane's own plan mapping, never a parse of the id.
 */
class GooglePlayBillingRail(private val client: ControlPlaneClient) {

    /**
     * Unknown keys are ignored so fields added by the control plane do not fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Volatile because fetchCatalog replaces the whole map while tierOf may read it on another
     * thread; a failed fetch leaves the previous map in place.
     */
    @Volatile
    private var tiers: Map<String, Tier> = emptyMap()

    /** The tier a product id maps to, or null when the product was never offered. */
    fun tierOf(productId: String): Tier? = tiers[productId]

    /** Result of a catalog fetch: the catalog, or the reason it is unavailable. */
    sealed interface FetchResult {
        data class Available(val catalog: GoogleBillingCatalog) : FetchResult
        data class Unavailable(val entry: ReasonCopy.Entry) : FetchResult
    }

    /** Classification of a transaction forwarded to the control plane. */
    sealed interface Forward {
        data object Accepted : Forward
        data object OwnedElsewhere : Forward
        data class Refused(val code: ReasonCode) : Forward
        data object Retry : Forward
    }

    suspend fun fetchCatalog(): FetchResult {
        val outcome = client.call("GET", PRODUCTS_PATH, null)
        // Throttling is checked before the generic non-Sent case so it reports rate limiting
        // rather than unreachable.
        if (outcome is ControlPlaneOutcome.Throttled) {
            return FetchResult.Unavailable(ReasonCopy.of(ReasonCode.CP_RATE_LIMITED))
        }
        if (outcome !is ControlPlaneOutcome.Sent) {
            return FetchResult.Unavailable(ReasonCopy.of(ReasonCode.CP_UNREACHABLE))
        }
        if (outcome.status != 200) {
            return FetchResult.Unavailable(ReasonCopy.of(AppRegistry.refusalCode(outcome.body)))
        }
        val wire = try {
            json.decodeFromString(GoogleProductsResponseWire.serializer(), outcome.body)
        } catch (e: IllegalArgumentException) {
            null
        }
        val token = wire?.appAccountToken
        // An empty product list or a missing or blank account token also means the rail is
        // disabled.
        if (wire == null || wire.products.isEmpty() || token.isNullOrBlank()) {
            return FetchResult.Unavailable(ReasonCopy.of(ReasonCode.CP_RAIL_DISABLED))
        }
        // Products whose tier matches no known Tier stay in the catalog but get no entry here, so
        // tierOf returns null for them.
        tiers = wire.products.mapNotNull { wp ->
            Tier.entries.firstOrNull { it.wireValue == wp.tier }?.let { wp.productId to it }
        }.toMap()
        return FetchResult.Available(GoogleBillingCatalog(wire.products.map { it.productId }, token))
    }

    suspend fun forwardPurchase(
        purchaseToken: String,
        productId: String,
        intent: String? = null,
    ): Forward {
        val body = json.encodeToString(
            GoogleTransactionWire.serializer(),
            GoogleTransactionWire(
                purchaseToken = purchaseToken,
                productId = productId,
                intent = intent,
            ),
        )
        return when (val outcome = client.call("POST", TRANSACTIONS_PATH, body, withDevice = true)) {
            ControlPlaneOutcome.Throttled, is ControlPlaneOutcome.TransportFailed -> Forward.Retry
            is ControlPlaneOutcome.Sent -> {
                val registry = AppRegistry.receiptOutcome(outcome.status, outcome.body)
                when (registry.outcome) {
                    "accepted" -> Forward.Accepted
                    "owned_elsewhere" -> Forward.OwnedElsewhere
                    "refused" -> Forward.Refused(registry.code ?: ReasonCode.CP_INTERNAL)
                    else -> Forward.Retry
                }
            }
        }
    }

    private companion object {
        const val PRODUCTS_PATH = "/v1/billing/google/products"

        const val TRANSACTIONS_PATH = "/v1/billing/google/transactions"
    }
}
