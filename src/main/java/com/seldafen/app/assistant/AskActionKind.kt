package com.seldafen.app.assistant

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One of the 16 fixed actions the Ask bar can offer.
 */
@Serializable
enum class AskActionKind {
    /** Re-establish the tunnel. */
    @SerialName("repair_now") REPAIR_NOW,

    /** Restart the tunnel outright. */
    @SerialName("hard_restart") HARD_RESTART,

    /** Switch the tunnel to a specific location. */
    @SerialName("switch_location") SWITCH_LOCATION,

    /** Set the device access method. */
    @SerialName("set_access_method") SET_ACCESS_METHOD,

    /** Set the Multi-Hop toggle. */
    @SerialName("set_multihop") SET_MULTIHOP,

    /** Start an MTU probe run. */
    @SerialName("run_mtu_probe") RUN_MTU_PROBE,

    /** Restore purchases. */
    @SerialName("restore_purchases") RESTORE_PURCHASES,

    /** Open the paywall. */
    @SerialName("open_paywall") OPEN_PAYWALL,

    /** Launch a specific product's purchase. */
    @SerialName("purchase") PURCHASE,

    /** Open the storefront subscription-management page. */
    @SerialName("open_manage_subscription") OPEN_MANAGE_SUBSCRIPTION,

    /** Open a help section. */
    @SerialName("open_help") OPEN_HELP,

    /** Open the store refund-request page. */
    @SerialName("open_store_refund") OPEN_STORE_REFUND,

    /** Reveal the account number. */
    @SerialName("show_account_number") SHOW_ACCOUNT_NUMBER,

    /** Send diagnostics. */
    @SerialName("send_diag") SEND_DIAG,

    /** Confirm an offered choice. */
    @SerialName("confirm") CONFIRM,

    /** Compose a support email. */
    @SerialName("email_support") EMAIL_SUPPORT,
}
