package com.seldafen.app.paywall

import com.seldafen.app.account.MeResponse
import com.seldafen.app.account.SubscriptionRow
import com.seldafen.app.account.SubscriptionState
import com.seldafen.app.billing.PayRails
import com.seldafen.app.edition.Edition

/**
 * Builds the manage-subscription URL. In the direct edition it picks the RENEWING row, else an
 * ACTIVE/TRIAL row, else an EXPIRING row: a non-Google row yields its `manageUrl`, a Google row
 * its `manageUrl` or the Play account-subscriptions page for the package and sku. Null when there
 * is no such row. Otherwise it takes the RENEWING row (or the first one) and returns its
 * `manageUrl`, falling back to the Play account-subscriptions page.
 */
internal fun manageSubscriptionUrl(
        snapshot: MeResponse?,
        packageName: String = "com.seldafen.android",
        direct: Boolean = Edition.isDirect(),
): String? {
    if (direct) {
        val rows = snapshot?.subscriptions
        // Order: RENEWING, then ACTIVE or TRIAL, then EXPIRING; other states yield null.
        val row = rows?.firstOrNull { it.state == SubscriptionState.RENEWING }
                ?: rows?.firstOrNull { it.state == SubscriptionState.ACTIVE || it.state == SubscriptionState.TRIAL }
                ?: rows?.firstOrNull { it.state == SubscriptionState.EXPIRING }
        if (row == null) return null
        // No Play fallback for non-Google rows: a missing manageUrl returns null.
        if (row.vendor != "google") return row.manageUrl
        return row.manageUrl ?: "https://play.google.com/store/account/subscriptions?package=$packageName&sku=${row.productId}"
    }
    // Otherwise the first row of any state; no rows still yields the Play page.
    val row = snapshot?.subscriptions?.let { rows -> rows.firstOrNull { it.state == SubscriptionState.RENEWING } ?: rows.firstOrNull() }
    row?.manageUrl?.let { return it }
    // Only a Google row adds its sku, e.g. "&sku=p1"; otherwise just the package.
    val sku = row?.takeIf { it.vendor == "google" }?.productId?.let { "&sku=$it" }.orEmpty()
    return "https://play.google.com/store/account/subscriptions?package=$packageName$sku"
}

/** The manage URL for the RENEWING Google-vendor subscriptions; null unless the renewing store is Google. */
fun storeManageUrl(snapshot: MeResponse?): String? =
    if (PayRails.renewingStoreOf(snapshot) != "google") null
    else manageSubscriptionUrl(snapshot?.copy(
        subscriptions = (snapshot.subscriptions ?: emptyList()).filter {
            // Leaves only renewing Google rows; if none remain, the direct branch returns null.
            it.state == SubscriptionState.RENEWING && it.vendor == "google"
        },
    ), direct = true)
