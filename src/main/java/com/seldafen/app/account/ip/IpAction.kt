/*
 * Pairs each IP action constant with its wire string, and of() turns an incoming string back into
 * its constant.
 */
package com.seldafen.app.account.ip

/** Ip action verbs and their wire names. */
enum class IpAction(val wire: String) {
    SETUP_NEW("setup_new"),
    SETUP_CODE("setup_code"),
    SHOW_CODE("show_code"),
    COPY("copy"),
    NEW_ADDRESS("new_address"),
    CONNECT("connect"),
    CONNECT_WITHOUT("connect_without"),
    RENEW_PREMIUM("renew_premium"),
    BUY("buy"),
    MANAGE("manage"),
    RENEW("renew"),

    ;

    companion object {
        /**
         * The match is exact and case-sensitive, so a null or unknown string yields null; for
         * example, of("Copy") returns null while of("copy") returns COPY.
         */
        fun of(wire: String?): IpAction? = entries.firstOrNull { it.wire == wire }
    }
}
