package com.seldafen.core.wire

/**
 * One "via" line for the tunnel to draw, built from the exit hop's via boxes.
 */
data class RouteLine(
    val via: List<ViaBox>,
    val reach: Boolean,
    val alwaysRelay: Boolean = false,
) {
    /**
     * Not the generated `data class` toString: that would render [via] in full
     * and bypass [ViaBox]'s redaction. Only the box count is shown.
     */
    override fun toString(): String = "RouteLine(boxes=${via.size})"

    /**
     * This line when it should be drawn, or null when the relay doesn't carry
     * the traffic and neither [alwaysRelay] nor [reach] is set.
     */
    fun drawn(relayCarries: Boolean): RouteLine? = run {
        // Any one of the three flags is enough; the result is null only when all three are false.
        if (relayCarries || alwaysRelay || reach) {
            this
        } else {
            null
        }
    }

    companion object {
        /**
         * The line for the response's exit hop, or null when there is no exit
         * hop or its `via` list is empty.
         *
         * @param alwaysRelay draw the line regardless of [reach].
         */
        fun of(
            response: ConnectResponse,
            alwaysRelay: Boolean = false,
        ): RouteLine? {
            val hop = response.exitHop ?: return null
            // An exit hop with no via boxes gives no line, so a RouteLine from of() always holds
            // at least one box.
            if (hop.via.isEmpty()) return null
            return RouteLine(hop.via, reach = ConnectWire.routeAddedForReach(hop.routeReason), alwaysRelay = alwaysRelay)
        }
    }
}
