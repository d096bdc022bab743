package com.seldafen.core.wire

/**
 * Per-family (IPv4 / IPv6) claims of a provisioned config.
 */
data class FamilyPlan(val v4: Claim, val v6: Claim) {
    /**
     * Whether the family of [cidr] is carried: an address containing `:` is
     * checked against [v6], anything else against [v4].
     */
    fun carries(cidr: String): Boolean =
        (if (':' in cidr) v6 else v4).carried

    /**
     * Claim for a single address family.
     * @property address the family's address string
     * @property prefixLength the family's prefix length
     * @property carried whether this family is carried
     */
    data class Claim(val address: String, val prefixLength: Int, val carried: Boolean)
}
