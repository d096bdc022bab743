package com.seldafen.app.assistant

import com.seldafen.app.paywall.PaywallRung

/**
 * An imperative step an action needs the host to perform. Kept as data rather than calls so the
 * executor stays unit-testable.
 */
sealed interface AskActionEffect {
    /** A Pro rung for the host to purchase, tagged with the obfuscated account id. */
    data class LaunchPurchase(val rung: PaywallRung, val obfuscatedAccountId: String) : AskActionEffect

    /** Open the paywall pinned to [variant], optionally for a specific [productId]. */
    data class OpenPaywall(val variant: AskPaywallVariant, val productId: String? = null) : AskActionEffect

    /** Show the diagnostics consent prompt. */
    data object ShowDiagConsent : AskActionEffect

    /** Show a notice identified by [key]. */
    data class Notice(val key: String) : AskActionEffect

    /** Reveal the locally stored account number. */
    data object RevealAccountNumber : AskActionEffect

    /** A support prefill the host hands to a mail client: an optional [handoffCode] and optional [body]. */
    data class MailtoSupport(val handoffCode: String?, val body: String? = null) : AskActionEffect

    /** Open an HTTPS link. */
    data class OpenUrl(val url: String) : AskActionEffect

    /** Open an OS/store/billing screen identified by [screen]. */
    data class OpenOsScreen(val screen: String) : AskActionEffect

    /** Navigate to an in-app screen identified by [screen]. */
    data class OpenAppScreen(val screen: String) : AskActionEffect

    /** Confirm an offered choice with [token]. */
    data class ConfirmToken(val token: String) : AskActionEffect
}
