// Stand-in for the control-plane server, which can't be had: checkout and billing. Payment never
// completes here: a checkout stays pending until it expires, a store purchase is not taken, and
// no request raises a tier.
package com.seldafen.stubs.server

import com.seldafen.stubs.StubKeys
import com.seldafen.stubs.server.ControlPlaneStub.Auth
import com.seldafen.stubs.server.ControlPlaneStub.Companion.now
import java.util.UUID
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class BillingRoutes(private val stub: ControlPlaneStub) {
    private val state get() = stub.state

    fun install() = with(stub) {
        route("GET", "/v1/checkout/addons", Auth.SIGNED) { addons() }
        route("POST", "/v1/billing/checkout/handoff", Auth.DEVICE, ::handoff)
        route("GET", "/v1/checkout/status", Auth.SIGNED, ::status)
        route("GET", "/v1/billing/google/products", Auth.DEVICE, ::products)
        route("POST", "/v1/billing/google/transactions", Auth.DEVICE, ::transaction)
    }

    /** The add-ons on sale: the dedicated IP, for premium accounts only. */
    private fun addons(): Reply = Reply.ok {
        putJsonArray("addons") {
            addJsonObject {
                put("id", "dedicated")
                put("requires_tier", "premium")
                put("period", "month")
                put("price_micros", 4_990_000)
                put("currency", "EUR")
            }
        }
    }

    /**
     * `{"locale", "partner"?, "addon"?}` from a linked device: a checkout reference with its page and
     * expiry. The dedicated-IP add-on needs a premium account.
     */
    private fun handoff(call: Call): Reply {
        val account = state.accountOf(call.device) ?: return Reply.error(409, "account_unknown")
        val body = call.json ?: return Reply.badRequest
        val addon = body.str("addon")
        if (addon != null && addon != "dedicated") return Reply.error(400, "bad_request", "addon")
        if (addon == "dedicated" && tierRank(account.tier) < tierRank("premium")) return Reply.error(403, "tier_required") { put("min_tier", "premium") }
        val checkout = Checkout("co_" + StubKeys.hex(StubKeys.randomBytes(10)), account.id, addon, now() + CHECKOUT_TTL_S)
        state.checkouts[checkout.ref] = checkout
        return Reply.ok(201) {
            put("ref", checkout.ref)
            put("expires_at", checkout.expiresAt)
            put("url", "https://checkout.vpn.example/pay/${checkout.ref}" + (body.str("locale")?.let { "?locale=$it" } ?: ""))
        }
    }

    /** `?ref=`: pending until it expires; never settled by a request (payment never completes here). */
    private fun status(call: Call): Reply {
        val checkout = call.query["ref"]?.let { state.checkouts[it] } ?: return Reply.error(404, "bad_request", "ref")
        val status = when {
            checkout.paid -> "settled"
            now() >= checkout.expiresAt -> "expired"
            else -> "pending"
        }
        return Reply.ok { put("ref", checkout.ref); put("status", status); put("expires_at", checkout.expiresAt) }
    }

    /** The store products and the account token a purchase would carry (the account's, else the device's). */
    private fun products(call: Call): Reply {
        val owner = state.accountOf(call.device)?.id ?: call.device!!.hash
        return Reply.ok {
            put("vendor", "google")
            putJsonArray("products") {
                PRODUCTS.forEach { (id, tier) -> addJsonObject { put("product_id", id); put("tier", tier) } }
            }
            put("app_account_token", UUID.nameUUIDFromBytes(owner.toByteArray()).toString())
        }
    }

    /** `{"purchase_token", "product_id", "intent"?}`: no store can confirm a purchase here, so none is taken. */
    private fun transaction(call: Call): Reply {
        val body = call.json ?: return Reply.badRequest
        if (body.str("purchase_token").isNullOrEmpty()) return Reply.error(400, "bad_request", "purchase_token")
        if (PRODUCTS.none { it.first == body.str("product_id") }) return Reply.error(400, "bad_request", "product_id")
        return Reply.error(403, "rail_disabled", "purchase_unverifiable")
    }

    companion object {
        const val CHECKOUT_TTL_S = 1800L
        val PRODUCTS = listOf("pro_monthly" to "pro", "pro_yearly" to "pro", "premium_monthly" to "premium", "premium_yearly" to "premium")
    }
}
