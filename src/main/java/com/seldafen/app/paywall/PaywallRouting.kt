package com.seldafen.app.paywall

import com.seldafen.app.account.Entitlement
import com.seldafen.app.account.MeResponse
import com.seldafen.app.account.TrustState
import com.seldafen.app.registry.AppRegistry
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier
import com.seldafen.tunnel.door.AppCall

import java.time.Instant
import java.time.ZoneId

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import timber.log.Timber

/**
 * The paywall surface seam. Every upsell decision goes through the `app.paywall_route` registry
 * verb.
 *
 * There is NO local eligibility ladder in the app: the last `Entitlement` is encoded to the verb's
 * `account` object and the registry decides the route. This file only encodes the last known
 * account (any unrecognised reply fails closed to [PaywallRoute.Unknown]) and re-keys the route
 * onto the [Upsell.Reason] the existing sheet consumes.
 */
object PaywallRouting {

    // === Account encoding =================================================================

    /**
     * Encode the last known [Entitlement] to the verb's `account` object, or [JsonNull] when trust
     * is unknown or there is no confirmed snapshot.
     */
    internal fun account(entitlement: Entitlement): JsonElement {
        // Any of these three gaps sends a JSON null account, leaving the registry to decide what
        // an unconfirmed account sees.
        if (entitlement.trust == TrustState.UNKNOWN) return JsonNull
        val snap = entitlement.snapshot ?: return JsonNull
        val lastSuccess = entitlement.lastSuccessEpochSeconds ?: return JsonNull
        return buildJsonObject {
            put("me", buildJsonObject {
                put("checked_at", snap.checkedAt)
                put("tier", snap.tier)
                put("paid_until", snap.paidUntil)
                put("entitled", snap.entitled)
                put("renewing", snap.renewing)
                put("blocked", snap.blocked)
                put("subscriptions", buildJsonArray {
                    for (s in snap.subscriptions) add(buildJsonObject {
                        put("product_id", s.productId)
                        put("tier", s.tier)
                        put("state", s.stateRaw)
                        put("access_ends_at", s.accessEndsAt)
                    })
                })
            })
            put("confirmed_at", lastSuccess)
            // Falls back to the confirmation time when no trusted time is known.
            put("now", entitlement.trustedAtEpochSeconds ?: lastSuccess)
        }
    }

    // === Verb calls =======================================================================

    /**
     * Route a refusal. A failed or throwing door resolves to [PaywallRoute.Unknown].
     */
    fun refusal(
        entitlement: Entitlement,
        code: ReasonCode,
        lastIssueFailure: ReasonCode?,
        minTier: Tier?,
        door: (String) -> String? = { AppCall.call("app.paywall_route", it) },
    ): PaywallRoute {
        val request = buildJsonObject {
            put("kind", "refusal")
            put("code", code.id)
            // Absent optional fields are left out of the request, not sent as null.
            if (lastIssueFailure != null) {
                put("last_issue_failure", lastIssueFailure.id)
            }
            minTier?.let { put("min_tier", it.wireValue) }
            put("account", account(entitlement))
        }
        // A throwing door, an unparseable reply or a reply that is not a JSON object all end here
        // as null, which route() turns into Unknown. LinkageError is caught separately because it
        // is an Error, not an Exception, and would otherwise escape.
        val reply = try {
            door(request.toString())?.let { AppRegistry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("AppRegistry").w("registry: %s failed err=%s", "app.paywall_route", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("AppRegistry").w("registry: %s failed err=%s", "app.paywall_route", e.javaClass.simpleName)
            null
        }
        return route(reply)
    }

    /**
     * Route a locked-row tap for [minTier].
     */
    fun lockedRow(
        entitlement: Entitlement,
        minTier: Tier,
        door: (String) -> String? = { AppCall.call("app.paywall_route", it) },
    ): PaywallRoute {
        val request = buildJsonObject {
            put("kind", "locked_row")
            put("min_tier", minTier.wireValue)
            put("account", account(entitlement))
        }
        val reply = try {
            door(request.toString())?.let { AppRegistry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("AppRegistry").w("registry: %s failed err=%s", "app.paywall_route", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("AppRegistry").w("registry: %s failed err=%s", "app.paywall_route", e.javaClass.simpleName)
            null
        }
        return route(reply)
    }

    /**
     * Whether the verb offers an upgrade; `false` when the call fails or the reply does not say.
     */
    fun offersUpgrade(
        entitlement: Entitlement,
        door: (String) -> String? = { AppCall.call("app.paywall_route", it) },
    ): Boolean {
        val request = buildJsonObject {
            put("kind", "offers_upgrade")
            put("account", account(entitlement))
        }
        val reply = try {
            door(request.toString())?.let { AppRegistry.parser.parseToJsonElement(it).jsonObject }
        } catch (e: Exception) {
            Timber.tag("AppRegistry").w("registry: %s failed err=%s", "app.paywall_route", e.javaClass.simpleName)
            null
        } catch (e: LinkageError) {
            Timber.tag("AppRegistry").w("registry: %s failed err=%s", "app.paywall_route", e.javaClass.simpleName)
            null
        }
        // A missing key, or a value that is not a boolean, counts as no upgrade offered.
        return reply?.get("offers")
            ?.jsonPrimitive?.booleanOrNull ?: false
    }

    /**
     * Re-route a [PaywallCarry] against a fresh account. A locked-row carry without a minimum tier
     * fails closed.
     */
    fun recheck(entitlement: Entitlement, carry: PaywallCarry): PaywallRoute =
        if (carry.lockedRow) {
            // Without a minimum tier there is nothing to send, so the door is never called.
            carry.minTier?.let { lockedRow(entitlement, it) } ?: PaywallRoute.Unknown
        } else {
            // The carry's minimum tier may be null here; refusal() then omits min_tier.
            refusal(entitlement, carry.code, carry.lastIssueFailure, carry.minTier)
        }

    // === Wire decoding ====================================================================

    private fun route(reply: JsonObject?): PaywallRoute {
        // Works on a nullable receiver, so a null reply yields null for every key and falls to the
        // else branch.
        fun JsonObject?.text(key: String): String? =
            this?.get(key)?.jsonPrimitive?.contentOrNull

        // Read once for every route, but only payment and unconfirmed use it. For either of those,
        // a missing or unknown code gives Unknown rather than a route without a reason.
        val code = AppRegistry.codeOf(reply.text("code"))
        return when (reply.text("route")) {
            "offer" -> {
                // The offer word must match an OfferVariant exactly. An unknown or missing word
                // fails closed instead of picking a default sheet.
                val variant = OfferVariant.entries.firstOrNull { it.word == reply.text("offer") }
                if (variant == null) {
                    PaywallRoute.Unknown
                } else {
                    PaywallRoute.Offer(
                        variant = variant,
                        nameLocation = reply?.get("name_location")?.jsonPrimitive?.booleanOrNull ?: false,
                    )
                }
            }
            "payment" -> code?.let { PaywallRoute.Payment(it) } ?: PaywallRoute.Unknown
            "unconfirmed" -> code?.let { PaywallRoute.Unconfirmed(it) } ?: PaywallRoute.Unknown
            "none" -> PaywallRoute.None
            "inline" -> PaywallRoute.Inline
            else -> PaywallRoute.Unknown // unrecognised or missing route: fail closed
        }
    }

    // === Sheet → verb key =================================================================

    /** The LOCAL reason → the verb's sheet vocabulary. Purely mechanical; a restoring sheet never
     *  auto-shows: `null`. */
    private fun Upsell.Reason.sheetWord(): String? = when (this) {
        Upsell.Reason.CapReached -> "cap"
        is Upsell.Reason.TierRequired -> "tier"
        is Upsell.Reason.TierLocked -> "tier_locked"
        Upsell.Reason.SessionSpent -> "session"
        Upsell.Reason.TicketsSpent -> "tickets"
        Upsell.Reason.PaymentReversed -> "reversed"
        Upsell.Reason.PaymentPaused -> "payment"
        Upsell.Reason.BackupRouteSpent -> "backup"
        Upsell.Reason.PlanUnconfirmed -> "unconfirmed"
        Upsell.Reason.UserAsked -> "user_asked"
        Upsell.Reason.Restoring -> null
    }

    /**
     * The dedupe key for auto-opened sheets, with the app-local date as the period. `null` when
     * this reason is not auto-shown (restoring).
     */
    fun autoKey(
        code: ReasonCode?,
        reason: Upsell.Reason,
        snapshot: MeResponse?,
        nowEpochSeconds: Long,
        door: (String) -> String? = { AppCall.call("app.paywall_route", it) },
    ): String? {
        // Restoring never auto-shows, so it returns before the door is called.
        val sheet = reason.sheetWord() ?: return null
        // App-local day.
        val today = Instant.ofEpochSecond(nowEpochSeconds).atZone(ZoneId.systemDefault()).toLocalDate().toString()
        return AppRegistry.paywallAutoKey(
            code,
            sheet,
            snapshot?.quotaResetsAt,
            snapshot?.nextTicketAt,
            today,
            door,
        )
    }

    // === Route → Upsell.Reason ============================================================

    /**
     * Map a route (and, for `tier` and `tier_locked`, the [locationName]) to the sheet reason the
     * caller opens. `null` when there is nothing to sell.
     */
    fun reason(route: PaywallRoute, locationName: String?): Upsell.Reason? = when (route) {
        is PaywallRoute.Offer -> when (route.variant) {
            OfferVariant.CAP -> Upsell.Reason.CapReached
            OfferVariant.SESSION -> Upsell.Reason.SessionSpent
            OfferVariant.TICKETS -> Upsell.Reason.TicketsSpent
            // The location is passed only when the reply sets name_location. Otherwise
            // TierRequired carries a null location.
            OfferVariant.TIER -> Upsell.Reason.TierRequired(locationName = locationName.takeIf { route.nameLocation })
            // Without a location name there is no TierLocked sheet, and the result is null.
            OfferVariant.TIER_LOCKED -> locationName?.let { Upsell.Reason.TierLocked(it) }
            OfferVariant.REVERSED -> Upsell.Reason.PaymentReversed
            OfferVariant.BACKUP -> Upsell.Reason.BackupRouteSpent
        }

        is PaywallRoute.Payment -> Upsell.Reason.PaymentPaused
        is PaywallRoute.Unconfirmed -> Upsell.Reason.PlanUnconfirmed
        // Inline, None and Unknown all open no sheet.
        PaywallRoute.Inline, PaywallRoute.None, PaywallRoute.Unknown -> null
    }
}
