package com.seldafen.app.billing.web

/**
 * Where the checkout page is open in-app. [open] returns `false` when the page could not be opened
 * there.
 */
interface CheckoutHost {
    /**
     * Takes no URL: it only raises the host, unlike open.
     */
    fun bringToFront()

    fun open(url: String): Boolean
}
