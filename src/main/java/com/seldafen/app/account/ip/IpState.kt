package com.seldafen.app.account.ip

/** The view's state, with its wire value. */
enum class IpState(val wire: String) {
    /**
     * Wire values must stay unique, since of() returns the first match.
     */
    OFFER("ip.offer"), SETUP("ip.setup"), ACTIVE("ip.active"), ENDING("ip.ending"),
    LAPSED("ip.lapsed"), NEEDS_PREMIUM("ip.needs_premium"), LIMIT("ip.limit"), NEEDS_NEW("ip.needs_new"),
    IN_USE("ip.in_use"), UNAVAILABLE("ip.unavailable"), WITHDRAWN("ip.withdrawn"), CODE_INVALID("ip.code_invalid");

    companion object {
        /** The state with this wire value, or null when none has it. */
        fun of(wire: String?): IpState? = entries.firstOrNull { it.wire == wire }
    }
}
