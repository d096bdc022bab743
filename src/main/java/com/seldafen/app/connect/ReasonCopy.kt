/*
 * Turns reason codes into localized user-facing copy and a connect-card action. The exhaustive
 * `of` table supplies the default headline and action for each code. The other functions add
 * overrides on top of it: location titles and details that name a city, a CTA for money codes
 * chosen from upgrade, known, entitled and renewing flags, entitled-only quota and exit-limit
 * text, and share and backup-route captions. All strings are fetched through L10n.str on each call
 * and nothing is cached. The only shared state is the immutable code sets, so the functions need
 * no call order.
 */
package com.seldafen.app.connect

import com.seldafen.app.R
import com.seldafen.app.l10n.L10n
import com.seldafen.core.state.HealthEntry
import com.seldafen.core.wire.HopSetting
import com.seldafen.core.wire.ReasonCode

/**
 * Built once from every ReasonCode entry whose isMoney is true, so a new money entry joins the set
 * without edits here. actionFor uses it as its first gate: a code outside this set always gets its
 * static `of` action, whatever flags are passed.
 */
val D1_MONEY_CODES: Set<ReasonCode> = ReasonCode.entries.filter { it.isMoney }.toSet()

/**
 * Maps client [ReasonCode]s to user-facing copy and a connect-card action.
 */
object ReasonCopy {
    // The headline is already localized when the Entry is built; `of` makes a fresh Entry on every
    // call.
    data class Entry(val headline: String, val action: ReasonAction)

    /** Location-scoped client failures. */
    val LOCATION_SCOPED: Set<ReasonCode> = setOf(
        ReasonCode.CP_NODE_UNAVAILABLE,
        ReasonCode.CP_NO_CANDIDATE,
        ReasonCode.NET_EXIT_UNREACHABLE,
        ReasonCode.NET_BLOCKED_AT_HANDSHAKE,
        ReasonCode.NET_BLOCKED_AFTER_HANDSHAKE,
        ReasonCode.CP_INSTALL_NOT_ACKED,
    )

    /**
     * The reason code to show for a health headline: the tunnel state's
     * [stateReason] wins when it is location-scoped, then the entry's own
     * code when that is location-scoped; null otherwise.
     */
    fun locationScopedCode(
        entry: HealthEntry,
        stateReason: ReasonCode?,
    ): ReasonCode? =
        when {
            /**
             * The tunnel state's reason outranks the entry's code. Example: stateReason
             * CP_NO_CANDIDATE and entry code NET_EXIT_UNREACHABLE gives CP_NO_CANDIDATE, while
             * stateReason NET_DEGRADED (not in the set) with entry code CP_NODE_UNAVAILABLE falls
             * through to CP_NODE_UNAVAILABLE.
             */
            stateReason != null && stateReason in LOCATION_SCOPED -> stateReason
            /**
             * Reached only when stateReason is null or not location-scoped. If neither code is in
             * the set the result is null, and the caller is left with the plain `of` copy.
             */
            entry.code in LOCATION_SCOPED -> entry.code
            else -> null
        }

    /**
     * A smart-routing affordance is offered only when the hop setting is
     * always-on AND the code is one of [SMART_ROUTING_CODES].
     */
    fun offersSmartRouting(hopSetting: HopSetting, code: ReasonCode?): Boolean =
        hopSetting.isAlways && code in SMART_ROUTING_CODES

    /**
     * Named headline for location-scoped failures, using [city] or a default
     * location name. Null when the plain [of] entry should be used.
     */
    fun locationScopedTitleOverride(code: ReasonCode, city: String?): String? {
        // The name is resolved before the code is checked, so the default string is fetched even
        // for codes that return null. Only two of the six LOCATION_SCOPED codes get a named title;
        // NET_EXIT_UNREACHABLE, for example, returns null here.
        val name = city ?: L10n.str(R.string.reason_location_default_name)
        return when (code) {
            // The city, or the default name, is passed as the format argument of the title string.
            ReasonCode.CP_NODE_UNAVAILABLE ->
                L10n.str(R.string.reason_cp_node_unavailable_title_override, name)
            ReasonCode.CP_NO_CANDIDATE ->
                L10n.str(R.string.reason_cp_no_candidate_title_override, name)
            else -> null
        }
    }

    /**
     * Detail copy for location-scoped codes; null when the code has none.
     */
    fun locationScopedDetailOverride(code: ReasonCode): String? = when (code) {
        // Covers the same two codes as locationScopedTitleOverride; the other location-scoped
        // codes have no detail text and return null.
        ReasonCode.CP_NODE_UNAVAILABLE ->
            L10n.str(R.string.reason_cp_node_unavailable_detail_override)
        ReasonCode.CP_NO_CANDIDATE ->
            L10n.str(R.string.reason_cp_no_candidate_detail_override)
        else -> null
    }

    /** Default headline and action for each code. */
    fun of(code: ReasonCode): Entry = when (code) {
        // The when has no else branch, so each ReasonCode entry must have an arm here; a new enum
        // entry fails to compile until it is mapped. Every call reads the string resource again
        // through L10n.str.
        ReasonCode.CP_NODE_UNAVAILABLE -> Entry(L10n.str(R.string.reason_cp_node_unavailable_headline), ReasonAction.PICK_LOCATION)
        ReasonCode.CP_NO_CANDIDATE -> Entry(L10n.str(R.string.reason_cp_no_candidate_headline), ReasonAction.PICK_LOCATION)
        // NET_WORKING and NET_IDLE describe normal states, so they carry no action.
        ReasonCode.NET_WORKING -> Entry(L10n.str(R.string.reason_net_working_headline), ReasonAction.NONE)
        ReasonCode.NET_IDLE -> Entry(L10n.str(R.string.reason_net_idle_headline), ReasonAction.NONE)
        // NET_DEGRADED suggests picking a location but is not in LOCATION_SCOPED, so
        // locationScopedCode never selects it.
        ReasonCode.NET_DEGRADED -> Entry(L10n.str(R.string.reason_net_degraded_headline), ReasonAction.PICK_LOCATION)
        // Both blocked-handshake codes ask for a restart. They are also in SMART_ROUTING_CODES and
        // REPAIR_NOW_CODES, so a card may offer those affordances beside this action.
        ReasonCode.NET_BLOCKED_AT_HANDSHAKE -> Entry(L10n.str(R.string.reason_net_blocked_at_handshake_headline), ReasonAction.RESTART)
        ReasonCode.NET_BLOCKED_AFTER_HANDSHAKE -> Entry(L10n.str(R.string.reason_net_blocked_after_handshake_headline), ReasonAction.RESTART)
        ReasonCode.NET_MTU_BLACKHOLE -> Entry(L10n.str(R.string.reason_net_mtu_blackhole_headline), ReasonAction.GUIDANCE)
        ReasonCode.NET_EXIT_UNREACHABLE -> Entry(L10n.str(R.string.reason_net_exit_unreachable_headline), ReasonAction.PICK_LOCATION)
        ReasonCode.NET_UNDERLAY_DOWN -> Entry(L10n.str(R.string.reason_net_underlay_down_headline), ReasonAction.NONE)
        ReasonCode.NET_INTERFERENCE -> Entry(L10n.str(R.string.reason_net_interference_headline), ReasonAction.GUIDANCE)
        // NET_LIVENESS_FAILED is grouped with the blocked codes: RESTART here, and a member of
        // both the smart-routing and repair-now sets.
        ReasonCode.NET_LIVENESS_FAILED -> Entry(L10n.str(R.string.reason_net_liveness_failed_headline), ReasonAction.RESTART)
        ReasonCode.CP_UNREACHABLE -> Entry(L10n.str(R.string.reason_cp_unreachable_headline), ReasonAction.RECONNECT)
        ReasonCode.CP_DNS_BLOCKED -> Entry(L10n.str(R.string.reason_cp_dns_blocked_headline), ReasonAction.GUIDANCE)
        ReasonCode.CP_BAD_REQUEST -> Entry(L10n.str(R.string.reason_cp_bad_request_headline), ReasonAction.REPORT_PROBLEM)
        ReasonCode.CP_UNAUTHORIZED -> Entry(L10n.str(R.string.reason_cp_unauthorized_headline), ReasonAction.RECONNECT)
        ReasonCode.CP_HTTPS_REQUIRED -> Entry(L10n.str(R.string.reason_cp_https_required_headline), ReasonAction.RECONNECT)
        ReasonCode.CP_TICKET_INVALID -> Entry(L10n.str(R.string.reason_cp_ticket_invalid_headline), ReasonAction.RECONNECT)
        ReasonCode.CP_TICKET_EXPIRED -> Entry(L10n.str(R.string.reason_cp_ticket_expired_headline), ReasonAction.RECONNECT)
        ReasonCode.CP_TICKET_IN_USE -> Entry(L10n.str(R.string.reason_cp_ticket_in_use_headline), ReasonAction.RECONNECT)
        ReasonCode.CP_EPOCH_UNKNOWN -> Entry(L10n.str(R.string.reason_cp_epoch_unknown_headline), ReasonAction.UPDATE_REQUIRED)
        ReasonCode.CP_TIER_REQUIRED -> Entry(L10n.str(R.string.reason_cp_tier_required_headline), ReasonAction.OPEN_ACCOUNT)
        ReasonCode.CP_TIER_MISMATCH -> Entry(L10n.str(R.string.reason_cp_tier_mismatch_headline), ReasonAction.RECONNECT)
        ReasonCode.CP_MULTIHOP_UNAVAILABLE -> Entry(L10n.str(R.string.reason_cp_multihop_unavailable_headline), ReasonAction.NONE)
        // If this code is in D1_MONEY_CODES, actionFor keeps this OPEN_ACCOUNT action for entitled
        // users instead of switching to PLAN; titleOverride and detail also branch on entitlement
        // for it.
        ReasonCode.CP_QUOTA_EXCEEDED -> Entry(L10n.str(R.string.reason_cp_quota_exceeded_headline), ReasonAction.OPEN_ACCOUNT)
        ReasonCode.CP_DATA_CAP_REACHED -> Entry(L10n.str(R.string.reason_cp_data_cap_reached_headline), ReasonAction.OPEN_ACCOUNT)
        ReasonCode.CP_CLIENT_TOO_OLD -> Entry(L10n.str(R.string.reason_cp_client_too_old_headline), ReasonAction.UPDATE_REQUIRED)
        ReasonCode.CP_RATE_LIMITED -> Entry(L10n.str(R.string.reason_cp_rate_limited_headline), ReasonAction.BACK_OFF)
        ReasonCode.CP_SUSPENDED -> Entry(L10n.str(R.string.reason_cp_suspended_headline), ReasonAction.CONTACT_SUPPORT)
        ReasonCode.CP_DEVICE_EXISTS -> Entry(L10n.str(R.string.reason_cp_device_exists_headline), ReasonAction.NONE)
        ReasonCode.CP_DEVICE_UNKNOWN -> Entry(L10n.str(R.string.reason_cp_device_unknown_headline), ReasonAction.RECONNECT)
        ReasonCode.CP_ALREADY_LINKED -> Entry(L10n.str(R.string.reason_cp_already_linked_headline), ReasonAction.OPEN_ACCOUNT)
        ReasonCode.CP_ACCOUNT_UNKNOWN -> Entry(L10n.str(R.string.reason_cp_account_unknown_headline), ReasonAction.OPEN_ACCOUNT)
        ReasonCode.CP_RAIL_DISABLED -> Entry(L10n.str(R.string.reason_cp_rail_disabled_headline), ReasonAction.NONE)
        ReasonCode.CP_SUBSCRIPTION_OWNED -> Entry(L10n.str(R.string.reason_cp_subscription_owned_headline), ReasonAction.CONTACT_SUPPORT)
        ReasonCode.CP_INTERNAL -> Entry(L10n.str(R.string.reason_cp_internal_headline), ReasonAction.REPORT_PROBLEM)
        // CP_INSTALL_NOT_ACKED is location-scoped, yet it gets no named title or detail override,
        // only this headline.
        ReasonCode.CP_INSTALL_NOT_ACKED -> Entry(L10n.str(R.string.reason_cp_install_not_acked_headline), ReasonAction.PICK_LOCATION)
        ReasonCode.CP_CATALOG_UNSIGNED -> Entry(L10n.str(R.string.reason_cp_catalog_unsigned_headline), ReasonAction.RECONNECT)
        ReasonCode.CP_PAYLOAD_TOO_LARGE -> Entry(L10n.str(R.string.reason_cp_payload_too_large_headline), ReasonAction.REPORT_PROBLEM)
        ReasonCode.CP_ALREADY_RECEIVED -> Entry(L10n.str(R.string.reason_cp_already_received_headline), ReasonAction.NONE)
        ReasonCode.CP_ACCESS_BLOCKED -> Entry(L10n.str(R.string.reason_cp_access_blocked_headline), ReasonAction.GUIDANCE)
        ReasonCode.SESSION_REVOKED -> Entry(L10n.str(R.string.reason_session_revoked_headline), ReasonAction.RECONNECT)
        ReasonCode.SESSION_QUOTA_EXCEEDED -> Entry(L10n.str(R.string.reason_session_quota_exceeded_headline), ReasonAction.OPEN_ACCOUNT)
        ReasonCode.SESSION_BILLING_CHARGEBACK -> Entry(L10n.str(R.string.reason_session_billing_chargeback_headline), ReasonAction.OPEN_ACCOUNT)
        ReasonCode.SESSION_BUDGET_LOW -> Entry(L10n.str(R.string.reason_session_budget_low_headline), ReasonAction.NONE)
        ReasonCode.NE_NO_VOUCHER -> Entry(L10n.str(R.string.reason_ne_no_voucher_headline), ReasonAction.OPEN_ACCOUNT)
        ReasonCode.NE_NO_TUN_FD -> Entry(L10n.str(R.string.reason_ne_no_tun_fd_headline), ReasonAction.RESTART)
        ReasonCode.NE_SETTINGS_REJECTED -> Entry(L10n.str(R.string.reason_ne_settings_rejected_headline), ReasonAction.RESTART)
        ReasonCode.NE_SETTINGS_TIMEOUT -> Entry(L10n.str(R.string.reason_ne_settings_timeout_headline), ReasonAction.NONE)
        ReasonCode.NE_QUANTUM_START -> Entry(L10n.str(R.string.reason_ne_quantum_start_headline), ReasonAction.RESTART)
        ReasonCode.NE_PERMISSION_DENIED -> Entry(L10n.str(R.string.reason_ne_permission_denied_headline), ReasonAction.OPEN_SETTINGS)
        ReasonCode.NE_CONFIG_STALE -> Entry(L10n.str(R.string.reason_ne_config_stale_headline), ReasonAction.NONE)
        ReasonCode.NE_SESSION_ENDS_SOON -> Entry(L10n.str(R.string.reason_ne_session_ends_soon_headline), ReasonAction.NONE)
        ReasonCode.NE_RENEW_GAP -> Entry(L10n.str(R.string.reason_ne_renew_gap_headline), ReasonAction.NONE)
        ReasonCode.CP_ASK_DISABLED -> Entry(L10n.str(R.string.reason_cp_ask_disabled_headline), ReasonAction.CONTACT_SUPPORT)
        ReasonCode.CP_ASK_LIMIT_REACHED -> Entry(L10n.str(R.string.reason_cp_ask_limit_reached_headline), ReasonAction.NONE)
        ReasonCode.CP_ASK_POLICY_DENIED -> Entry(L10n.str(R.string.reason_cp_ask_policy_denied_headline), ReasonAction.NONE)
        ReasonCode.CP_ASK_PROOF_INSUFFICIENT -> Entry(L10n.str(R.string.reason_cp_ask_proof_insufficient_headline), ReasonAction.NONE)
        ReasonCode.CP_SEAT_LIMIT -> Entry(L10n.str(R.string.reason_cp_seat_limit_headline), ReasonAction.OPEN_ACCOUNT)
        ReasonCode.CP_LINK_COOLDOWN -> Entry(L10n.str(R.string.reason_cp_link_cooldown_headline), ReasonAction.NONE)
        ReasonCode.CP_MERGE_REFUSED -> Entry(L10n.str(R.string.reason_cp_merge_refused_headline), ReasonAction.OPEN_ACCOUNT)
        ReasonCode.CP_SEAT_CHANGES_LIMITED -> Entry(L10n.str(R.string.reason_cp_seat_changes_limited_headline), ReasonAction.NONE)
        ReasonCode.NE_PQ_UNSUPPORTED -> Entry(L10n.str(R.string.reason_ne_pq_unsupported_headline), ReasonAction.PICK_LOCATION)
        ReasonCode.NE_PQ_FAILED -> Entry(L10n.str(R.string.reason_ne_pq_failed_headline), ReasonAction.GUIDANCE)
        ReasonCode.NE_MACHINE_KEY_LOCKED -> Entry(L10n.str(R.string.reason_ne_machine_key_locked_headline), ReasonAction.NONE)
        ReasonCode.CP_EXIT_OFFLINE -> Entry(L10n.str(R.string.reason_cp_exit_offline_headline), ReasonAction.PICK_LOCATION)
        // CP_EXIT_LIMIT is the only arm whose static action is UPGRADE. For entitled users, detail
        // swaps in separate text instead of this headline.
        ReasonCode.CP_EXIT_LIMIT -> Entry(L10n.str(R.string.reason_cp_exit_limit_headline), ReasonAction.UPGRADE)
        ReasonCode.CP_SHARE_LIMIT -> Entry(L10n.str(R.string.reason_cp_share_limit_headline), ReasonAction.GUIDANCE)
        // shareRefusedCopy falls back to this headline whenever the refusal reason is not "tier".
        ReasonCode.CP_SHARE_REFUSED -> Entry(L10n.str(R.string.reason_cp_share_refused_headline), ReasonAction.GUIDANCE)
        ReasonCode.CP_INVITE_INVALID -> Entry(L10n.str(R.string.reason_cp_invite_invalid_headline), ReasonAction.GUIDANCE)
        ReasonCode.CP_MEMBER_PENDING -> Entry(L10n.str(R.string.reason_cp_member_pending_headline), ReasonAction.NONE)
        // sessionShareEndedTitle gives a separate caption that names the exit; this headline is
        // the unnamed default.
        ReasonCode.SESSION_SHARE_ENDED -> Entry(L10n.str(R.string.reason_session_share_ended_headline), ReasonAction.PICK_LOCATION)
        ReasonCode.NE_NO_WIRED_OR_WIFI -> Entry(L10n.str(R.string.reason_ne_no_wired_or_wifi_headline), ReasonAction.NONE)
        // Codes without their own copy get the generic CP_INTERNAL headline.
        ReasonCode.NE_HOST_UNSUPPORTED,
        ReasonCode.CP_ROUTER_LIMITED,
        -> Entry(L10n.str(R.string.reason_cp_internal_headline), ReasonAction.NONE)
        // titleOverride replaces this headline with its own title, and backupRouteDetail supplies
        // the body for this code.
        ReasonCode.CP_CDN_ALLOWANCE_EXHAUSTED -> Entry(L10n.str(R.string.reason_cp_cdn_allowance_exhausted_headline), ReasonAction.NONE)
        ReasonCode.NE_DNS_SERVER_LOCAL -> Entry(L10n.str(R.string.reason_ne_dns_server_local_headline), ReasonAction.GUIDANCE)
    }

    /**
     * The CTA a code shows. Non-money codes fall through to the static map
     * unchanged; money codes show UPGRADE when [offersUpgrade], and PLAN
     * when entitled (except quota and backup-route exhaustion) or renewing.
     */
    fun actionFor(
        code: ReasonCode,
        offersUpgrade: Boolean,
        known: Boolean = true,
        entitled: Boolean = false,
        renewing: Boolean = false,
    ): ReasonAction = when {
        // Branch order decides the result. Example for a money code: offersUpgrade true with
        // entitled true gives UPGRADE, because the upgrade branch is checked first; offersUpgrade
        // false with known false gives the static action even if entitled or renewing is set.
        code !in D1_MONEY_CODES -> of(code).action
        // For a money code, an upgrade offer overrides every other flag, including known.
        offersUpgrade -> ReasonAction.UPGRADE
        // When the account is not known, entitlement and renewal are not consulted, and the static
        // action is used.
        !known -> of(code).action
        // An entitled, known account with no upgrade offer gets PLAN for every money code except
        // the two listed below.
        entitled -> when (code) {
            // This exception applies only in the entitled branch. An account that is renewing but
            // not entitled still gets PLAN for these codes at the next branch.
            ReasonCode.CP_QUOTA_EXCEEDED,
            ReasonCode.CP_CDN_ALLOWANCE_EXHAUSTED,
            -> of(code).action
            else -> ReasonAction.PLAN
        }
        // Reached only when the account is known, not entitled and no upgrade is offered; renewal
        // alone is enough to show PLAN.
        renewing -> ReasonAction.PLAN
        else -> of(code).action
    }

    /**
     * Headline override for money codes. Null → [of] headline unchanged.
     */
    fun titleOverride(code: ReasonCode, entitled: Boolean): String? = when (code) {
        // This title does not depend on entitlement; only the quota code below splits on it.
        ReasonCode.CP_MULTIHOP_UNAVAILABLE ->
            L10n.str(R.string.reason_cp_multihop_unavailable_title)
        // Entitled and free accounts get different quota titles. The action for this code comes
        // separately from actionFor.
        ReasonCode.CP_QUOTA_EXCEEDED -> if (entitled) {
            L10n.str(R.string.reason_cp_quota_exceeded_title_entitled)
        } else {
            L10n.str(R.string.reason_cp_quota_exceeded_title_free)
        }
        // The data-cap title is the same for every account band.
        ReasonCode.CP_DATA_CAP_REACHED ->
            L10n.str(R.string.reason_cp_data_cap_reached_title)
        // The plan sentence lives in [backupRouteDetail].
        ReasonCode.CP_CDN_ALLOWANCE_EXHAUSTED ->
            L10n.str(R.string.reason_cp_cdn_allowance_exhausted_title)
        else -> null
    }

    /**
     * The backup-route body for CP_CDN_ALLOWANCE_EXHAUSTED, paid or free.
     * [limit] / [resets] arrive pre-formatted by the caller.
     */
    fun backupRouteDetail(entitled: Boolean, limit: String, resets: String): String =
        if (entitled) {
            // Both variants take the same two format arguments in the order limit, then resets.
            // Nothing is formatted here, and the code itself is never checked.
            L10n.str(R.string.reason_cp_cdn_allowance_exhausted_detail_paid, limit, resets)
        } else {
            L10n.str(R.string.reason_cp_cdn_allowance_exhausted_detail_free, limit, resets)
        }

    /**
     * Detail copy for the account's band: entitled users get their own
     * quota and exit-limit text; everything else uses the [of] headline.
     */
    fun detail(code: ReasonCode, entitled: Boolean): String = when {
        // Only two code and entitlement pairs have their own detail text; every other case returns
        // the `of` headline, so detail and headline match. Example: CP_QUOTA_EXCEEDED with
        // entitled false returns the plain quota headline.
        code == ReasonCode.CP_QUOTA_EXCEEDED && entitled ->
            L10n.str(R.string.reason_cp_quota_exceeded_detail_entitled)
        // CP_EXIT_LIMIT for a non-entitled account falls to the else branch and shows its
        // headline.
        code == ReasonCode.CP_EXIT_LIMIT && entitled ->
            L10n.str(R.string.reason_cp_exit_limit_detail_entitled)
        else -> of(code).headline
    }

    /**
     * CP_SHARE_REFUSED copy: the tier variant for reason `"tier"`, otherwise
     * the generic share-refusal headline.
     */
    fun shareRefusedCopy(reason: String?): String =
        if (reason == "tier") {
            // The match is exact and case-sensitive: "Tier", null, or any other value takes the
            // generic branch.
            L10n.str(R.string.reason_cp_share_refused_tier)
        } else {
            // Reuses the `of` table so the generic refusal reads the same as the CP_SHARE_REFUSED
            // headline everywhere else.
            of(ReasonCode.CP_SHARE_REFUSED).headline
        }

    /**
     * The caption for SESSION_SHARE_ENDED, naming the exit; a default exit
     * name is used when [exitName] is null.
     */
    fun sessionShareEndedTitle(exitName: String?): String =
        L10n.str(
            R.string.reason_session_share_ended_named,
            exitName ?: L10n.str(R.string.reason_this_exit_default),
        )

    /** Blocking and interference codes for which smart routing is offered. */
    private val SMART_ROUTING_CODES: Set<ReasonCode> = setOf(
        ReasonCode.NET_BLOCKED_AT_HANDSHAKE,
        ReasonCode.NET_BLOCKED_AFTER_HANDSHAKE,
        ReasonCode.NET_LIVENESS_FAILED,
        ReasonCode.NET_INTERFERENCE,
    )

    /**
     * Codes for which an immediate repair may be offered.
     */
    val REPAIR_NOW_CODES: Set<ReasonCode> = setOf(
        ReasonCode.NET_BLOCKED_AT_HANDSHAKE,
        ReasonCode.NET_BLOCKED_AFTER_HANDSHAKE,
        ReasonCode.NET_LIVENESS_FAILED,
    )
}
