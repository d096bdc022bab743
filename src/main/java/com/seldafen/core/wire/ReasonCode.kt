/*
 * Gives each failure or status condition a stable dotted string id and classifies it through
 * computed flags: severity, whether connectivity is affected, whether an entitlement clears it,
 * whether chat help is offered, whether restarts stop, which code it depends on, and whether money
 * is involved. The companion turns inbound strings into codes. Control-plane error bodies are
 * parsed as JSON and their error field goes through the bare-code table. Push reasons and network
 * ids have their own tables. Each table falls back to a fixed default when nothing matches.
 */
package com.seldafen.core.wire

import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The id is the wire form. As written, each id is the entry name lowercased, with its first
 * underscore turned into a dot, so CP_TICKET_IN_USE has the id cp.ticket_in_use.
 */
enum class ReasonCode(val id: String) {
    NET_WORKING("net.working"),
    NET_IDLE("net.idle"),
    NET_DEGRADED("net.degraded"),
    NET_BLOCKED_AT_HANDSHAKE("net.blocked_at_handshake"),
    NET_BLOCKED_AFTER_HANDSHAKE("net.blocked_after_handshake"),
    NET_MTU_BLACKHOLE("net.mtu_blackhole"),
    NET_EXIT_UNREACHABLE("net.exit_unreachable"),
    NET_UNDERLAY_DOWN("net.underlay_down"),
    NET_INTERFERENCE("net.interference"),
    NET_LIVENESS_FAILED("net.liveness_failed"),
    CP_UNREACHABLE("cp.unreachable"),
    CP_DNS_BLOCKED("cp.dns_blocked"),
    CP_BAD_REQUEST("cp.bad_request"),
    CP_UNAUTHORIZED("cp.unauthorized"),
    CP_HTTPS_REQUIRED("cp.https_required"),
    CP_TICKET_INVALID("cp.ticket_invalid"),
    CP_TICKET_EXPIRED("cp.ticket_expired"),
    CP_TICKET_IN_USE("cp.ticket_in_use"),
    CP_EPOCH_UNKNOWN("cp.epoch_unknown"),
    CP_TIER_REQUIRED("cp.tier_required"),
    CP_TIER_MISMATCH("cp.tier_mismatch"),
    CP_NO_CANDIDATE("cp.no_candidate"),
    CP_NODE_UNAVAILABLE("cp.node_unavailable"),
    CP_MULTIHOP_UNAVAILABLE("cp.multihop_unavailable"),
    CP_QUOTA_EXCEEDED("cp.quota_exceeded"),
    CP_DATA_CAP_REACHED("cp.data_cap_reached"),
    CP_CLIENT_TOO_OLD("cp.client_too_old"),
    CP_RATE_LIMITED("cp.rate_limited"),
    CP_SUSPENDED("cp.suspended"),
    CP_DEVICE_EXISTS("cp.device_exists"),
    CP_DEVICE_UNKNOWN("cp.device_unknown"),
    CP_ALREADY_LINKED("cp.already_linked"),
    CP_ACCOUNT_UNKNOWN("cp.account_unknown"),
    CP_RAIL_DISABLED("cp.rail_disabled"),
    CP_SUBSCRIPTION_OWNED("cp.subscription_owned"),
    CP_INTERNAL("cp.internal"),
    CP_INSTALL_NOT_ACKED("cp.install_not_acked"),
    CP_CATALOG_UNSIGNED("cp.catalog_unsigned"),
    CP_PAYLOAD_TOO_LARGE("cp.payload_too_large"),
    CP_ALREADY_RECEIVED("cp.already_received"),
    CP_ACCESS_BLOCKED("cp.access_blocked"),
    SESSION_REVOKED("session.revoked"),
    SESSION_QUOTA_EXCEEDED("session.quota_exceeded"),
    SESSION_BILLING_CHARGEBACK("session.billing_chargeback"),
    SESSION_BUDGET_LOW("session.budget_low"),
    NE_NO_VOUCHER("ne.no_voucher"),
    NE_NO_TUN_FD("ne.no_tun_fd"),
    NE_SETTINGS_REJECTED("ne.settings_rejected"),
    NE_SETTINGS_TIMEOUT("ne.settings_timeout"),
    NE_QUANTUM_START("ne.quantum_start"),
    NE_PERMISSION_DENIED("ne.permission_denied"),
    NE_CONFIG_STALE("ne.config_stale"),
    NE_SESSION_ENDS_SOON("ne.session_ends_soon"),
    NE_RENEW_GAP("ne.renew_gap"),
    CP_ASK_DISABLED("cp.ask_disabled"),
    CP_ASK_LIMIT_REACHED("cp.ask_limit_reached"),
    CP_ASK_POLICY_DENIED("cp.ask_policy_denied"),
    CP_ASK_PROOF_INSUFFICIENT("cp.ask_proof_insufficient"),
    CP_SEAT_LIMIT("cp.seat_limit"),
    CP_LINK_COOLDOWN("cp.link_cooldown"),
    CP_MERGE_REFUSED("cp.merge_refused"),
    CP_SEAT_CHANGES_LIMITED("cp.seat_changes_limited"),
    NE_PQ_UNSUPPORTED("ne.pq_unsupported"),
    NE_PQ_FAILED("ne.pq_failed"),
    NE_MACHINE_KEY_LOCKED("ne.machine_key_locked"),
    CP_EXIT_OFFLINE("cp.exit_offline"),
    CP_EXIT_LIMIT("cp.exit_limit"),
    CP_SHARE_LIMIT("cp.share_limit"),
    CP_SHARE_REFUSED("cp.share_refused"),
    CP_INVITE_INVALID("cp.invite_invalid"),
    CP_MEMBER_PENDING("cp.member_pending"),
    SESSION_SHARE_ENDED("session.share_ended"),
    NE_NO_WIRED_OR_WIFI("ne.no_wired_or_wifi"),
    NE_HOST_UNSUPPORTED("ne.host_unsupported"),
    CP_ROUTER_LIMITED("cp.router_limited"),
    CP_CDN_ALLOWANCE_EXHAUSTED("cp.cdn_allowance_exhausted"),
    NE_DNS_SERVER_LOCAL("ne.dns_server_local");

    /**
     * Only the two lists below yield INFO or WARNING. Any entry in neither list, such as
     * CP_SUSPENDED or any newly added entry, falls to else and is ERROR.
     */
    val severity: Severity
        get() = when (this) {
            NET_WORKING, NET_IDLE, CP_TIER_REQUIRED, CP_MULTIHOP_UNAVAILABLE, CP_DEVICE_EXISTS, CP_ALREADY_RECEIVED, SESSION_BUDGET_LOW, NE_RENEW_GAP, NE_MACHINE_KEY_LOCKED, CP_MEMBER_PENDING, NE_NO_WIRED_OR_WIFI -> Severity.INFO
            CP_QUOTA_EXCEEDED, CP_DATA_CAP_REACHED, SESSION_QUOTA_EXCEEDED, NET_DEGRADED, CP_BAD_REQUEST, CP_TICKET_EXPIRED, CP_TIER_MISMATCH, CP_NO_CANDIDATE, CP_RATE_LIMITED, CP_ALREADY_LINKED, CP_ACCOUNT_UNKNOWN, CP_RAIL_DISABLED, CP_PAYLOAD_TOO_LARGE, SESSION_REVOKED, NE_SETTINGS_TIMEOUT, NE_CONFIG_STALE, NE_SESSION_ENDS_SOON, CP_ASK_DISABLED, CP_ASK_LIMIT_REACHED, CP_ASK_POLICY_DENIED, CP_ASK_PROOF_INSUFFICIENT, CP_SEAT_LIMIT, CP_LINK_COOLDOWN, CP_MERGE_REFUSED, CP_SEAT_CHANGES_LIMITED, CP_EXIT_OFFLINE, CP_EXIT_LIMIT, CP_SHARE_LIMIT, CP_SHARE_REFUSED, CP_INVITE_INVALID, SESSION_SHARE_ENDED, CP_ROUTER_LIMITED, CP_CDN_ALLOWANCE_EXHAUSTED, NE_DNS_SERVER_LOCAL -> Severity.WARNING
            else -> Severity.ERROR
        }

    /**
     * The default is true, so an entry counts as breaking connectivity unless it is listed here.
     * For example, CP_RATE_LIMITED gives false, while CP_QUOTA_EXCEEDED and CP_TIER_REQUIRED give
     * true.
     */
    val impactsConnectivity: Boolean
        get() = when (this) {
            NET_WORKING, NET_IDLE, NE_RENEW_GAP, NE_MACHINE_KEY_LOCKED, CP_MEMBER_PENDING, NE_NO_WIRED_OR_WIFI, CP_TIER_MISMATCH, CP_BAD_REQUEST, CP_RATE_LIMITED, CP_RAIL_DISABLED, CP_PAYLOAD_TOO_LARGE, CP_ASK_DISABLED, CP_ASK_LIMIT_REACHED, CP_ASK_POLICY_DENIED, CP_ASK_PROOF_INSUFFICIENT, CP_SEAT_LIMIT, CP_LINK_COOLDOWN, CP_MERGE_REFUSED, CP_SEAT_CHANGES_LIMITED, CP_MULTIHOP_UNAVAILABLE, CP_DEVICE_EXISTS, CP_ALREADY_LINKED, CP_ACCOUNT_UNKNOWN, CP_CDN_ALLOWANCE_EXHAUSTED, SESSION_BUDGET_LOW, CP_DEVICE_UNKNOWN, CP_ALREADY_RECEIVED, NE_DNS_SERVER_LOCAL, CP_SUBSCRIPTION_OWNED, NE_SETTINGS_TIMEOUT, NE_CONFIG_STALE, NE_SESSION_ENDS_SOON, CP_EXIT_LIMIT, CP_SHARE_LIMIT, CP_SHARE_REFUSED, CP_INVITE_INVALID, CP_ROUTER_LIMITED -> false
            else -> true
        }

    /**
     * Exactly five entries are true. This overlaps isMoney without matching it: NE_NO_VOUCHER
     * clears with an entitlement but is not money, while CP_CDN_ALLOWANCE_EXHAUSTED is money but
     * is not cleared.
     */
    val clearsWithEntitlement: Boolean
        get() = when (this) {
            CP_QUOTA_EXCEEDED, SESSION_QUOTA_EXCEEDED, CP_DATA_CAP_REACHED, CP_TIER_REQUIRED, NE_NO_VOUCHER -> true
            else -> false
        }

    /**
     * Kotlin takes the first branch that matches, so the true list wins over the false lists below
     * it. Entries named in no branch reach else and get true, for example CP_TICKET_IN_USE,
     * CP_EPOCH_UNKNOWN and CP_QUOTA_EXCEEDED.
     */
    val offersChat: Boolean
        get() = when (this) {
            NET_BLOCKED_AFTER_HANDSHAKE, NET_EXIT_UNREACHABLE, CP_DNS_BLOCKED, NET_MTU_BLACKHOLE, NET_BLOCKED_AT_HANDSHAKE, NET_LIVENESS_FAILED, NET_DEGRADED, NET_INTERFERENCE, CP_NODE_UNAVAILABLE, CP_NO_CANDIDATE, NE_PQ_FAILED -> true
            NET_WORKING, NET_IDLE, CP_MULTIHOP_UNAVAILABLE, CP_DEVICE_EXISTS, CP_ALREADY_RECEIVED, NE_RENEW_GAP, NE_MACHINE_KEY_LOCKED, CP_MEMBER_PENDING, NE_NO_WIRED_OR_WIFI, CP_TIER_MISMATCH, CP_BAD_REQUEST, CP_RATE_LIMITED, CP_RAIL_DISABLED, CP_PAYLOAD_TOO_LARGE, CP_ASK_DISABLED, CP_ASK_LIMIT_REACHED, CP_ASK_POLICY_DENIED, CP_ASK_PROOF_INSUFFICIENT, CP_ROUTER_LIMITED, NE_DNS_SERVER_LOCAL, CP_DEVICE_UNKNOWN, CP_TICKET_EXPIRED, NE_SESSION_ENDS_SOON, NE_CONFIG_STALE, NE_SETTINGS_TIMEOUT -> false
            // This branch gives the same false result as the one above it. An entry must be listed
            // in one of these two branches to avoid the else default of true.
            CP_UNREACHABLE, NET_UNDERLAY_DOWN, CP_UNAUTHORIZED, CP_HTTPS_REQUIRED, CP_TICKET_INVALID, CP_INTERNAL, CP_CATALOG_UNSIGNED, NE_HOST_UNSUPPORTED -> false
            else -> true
        }

    /**
     * Seven entries are true. Every other entry, including CP_INTERNAL and CP_UNAUTHORIZED, gives
     * false.
     */
    val haltsRestart: Boolean
        get() = when (this) {
            CP_CLIENT_TOO_OLD, CP_SUSPENDED, NE_NO_VOUCHER, SESSION_BILLING_CHARGEBACK, SESSION_QUOTA_EXCEEDED, CP_DATA_CAP_REACHED, CP_QUOTA_EXCEEDED -> true
            else -> false
        }

    /**
     * Each entry has at most one parent. Chains end quickly: CP_TICKET_EXPIRED leads to
     * CP_UNREACHABLE, which leads to NET_UNDERLAY_DOWN, which gives null. Following dependsOn
     * therefore takes at most two steps and cannot loop with the current table.
     */
    val dependsOn: ReasonCode?
        get() = when (this) {
            CP_TICKET_EXPIRED -> CP_UNREACHABLE
            NE_SESSION_ENDS_SOON -> CP_QUOTA_EXCEEDED
            NET_INTERFERENCE, CP_UNREACHABLE, CP_DNS_BLOCKED -> NET_UNDERLAY_DOWN
            else -> null
        }

    /**
     * Six entries are true. SESSION_BILLING_CHARGEBACK and CP_CDN_ALLOWANCE_EXHAUSTED are money
     * entries even though clearsWithEntitlement is false for them.
     */
    val isMoney: Boolean
        get() = when (this) {
            CP_DATA_CAP_REACHED, CP_TIER_REQUIRED, SESSION_QUOTA_EXCEEDED, CP_QUOTA_EXCEEDED, SESSION_BILLING_CHARGEBACK, CP_CDN_ALLOWANCE_EXHAUSTED -> true
            else -> false
        }

    companion object {
        /**
         * Expects the bare code without the cp. prefix. Any other input, including an empty string
         * or a full id like cp.bad_request, gives CP_INTERNAL. CP entries absent from this table,
         * such as CP_EXIT_OFFLINE or CP_UNREACHABLE, are never produced by this function.
         */
        fun fromCpCode(code: String): ReasonCode = when (code) {
            "bad_request" -> CP_BAD_REQUEST
            "unauthorized" -> CP_UNAUTHORIZED
            "ticket_invalid" -> CP_TICKET_INVALID
            "ticket_expired" -> CP_TICKET_EXPIRED
            "epoch_unknown" -> CP_EPOCH_UNKNOWN
            "client_too_old" -> CP_CLIENT_TOO_OLD
            "tier_required" -> CP_TIER_REQUIRED
            "tier_mismatch" -> CP_TIER_MISMATCH
            "no_candidate" -> CP_NO_CANDIDATE
            "node_unavailable" -> CP_NODE_UNAVAILABLE
            "multihop_unavailable" -> CP_MULTIHOP_UNAVAILABLE
            "quota_exceeded" -> CP_QUOTA_EXCEEDED
            "data_cap_reached" -> CP_DATA_CAP_REACHED
            "rate_limited" -> CP_RATE_LIMITED
            "suspended" -> CP_SUSPENDED
            "device_exists" -> CP_DEVICE_EXISTS
            "device_unknown" -> CP_DEVICE_UNKNOWN
            "already_linked" -> CP_ALREADY_LINKED
            "rail_disabled" -> CP_RAIL_DISABLED
            "https_required" -> CP_HTTPS_REQUIRED
            "ticket_in_use" -> CP_TICKET_IN_USE
            "subscription_owned" -> CP_SUBSCRIPTION_OWNED
            "account_unknown" -> CP_ACCOUNT_UNKNOWN
            "payload_too_large" -> CP_PAYLOAD_TOO_LARGE
            "already_received" -> CP_ALREADY_RECEIVED
            "ask_disabled" -> CP_ASK_DISABLED
            "ask_limit_reached" -> CP_ASK_LIMIT_REACHED
            "ask_policy_denied" -> CP_ASK_POLICY_DENIED
            "ask_proof_insufficient" -> CP_ASK_PROOF_INSUFFICIENT
            "link_cooldown" -> CP_LINK_COOLDOWN
            "seat_limit" -> CP_SEAT_LIMIT
            "merge_refused" -> CP_MERGE_REFUSED
            "seat_changes_limited" -> CP_SEAT_CHANGES_LIMITED
            "router_limited" -> CP_ROUTER_LIMITED
            else -> CP_INTERNAL
        }

        /**
         * Only two reasons are recognised. Every other string, including an empty one, becomes
         * SESSION_REVOKED, so SESSION_SHARE_ENDED and SESSION_BUDGET_LOW never come from here.
         */
        fun fromPushReason(reason: String): ReasonCode = when (reason) {
            "quota_exceeded" -> SESSION_QUOTA_EXCEEDED
            "billing_chargeback" -> SESSION_BILLING_CHARGEBACK
            else -> SESSION_REVOKED
        }

        /**
         * Unlike fromCpCode, this takes full dotted ids and also accepts two ne. ids. Anything
         * else, even the valid id net.working, gives NET_DEGRADED.
         */
        fun fromNetId(id: String): ReasonCode = when (id) {
            "net.degraded" -> NET_DEGRADED
            "net.blocked_after_handshake" -> NET_BLOCKED_AFTER_HANDSHAKE
            "net.mtu_blackhole" -> NET_MTU_BLACKHOLE
            "net.blocked_at_handshake" -> NET_BLOCKED_AT_HANDSHAKE
            "ne.pq_unsupported" -> NE_PQ_UNSUPPORTED
            "ne.pq_failed" -> NE_PQ_FAILED
            else -> NET_DEGRADED
        }

        /**
         * ignoreUnknownKeys lets bodies with fields besides error decode instead of throwing.
         */
        private val errorJson = Json { ignoreUnknownKeys = true }

        /**
         * There are two failure outcomes. For example, {"error":"seat_limit","trace":1} gives
         * CP_SEAT_LIMIT. Valid JSON with an unlisted error string gives CP_INTERNAL through
         * fromCpCode. Non-JSON text, or a body whose error field is missing or null, fails
         * decoding and gives CP_UNREACHABLE.
         */
        fun fromErrorBody(body: String): ReasonCode = try {
            fromCpCode(errorJson.decodeFromString(ErrorBody.serializer(), body).error)
        } catch (_: SerializationException) {
            CP_UNREACHABLE
        } catch (_: IllegalArgumentException) {
            CP_UNREACHABLE
        }

        /**
         * Reads only the error field, because the Json instance ignores the other keys.
         */
        @Serializable
        private data class ErrorBody(val error: String)
    }
}
