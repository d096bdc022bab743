package com.seldafen.app.account.ip

/** One-shot results of the IP actions. */
sealed interface IpHandoff {
    /** A URL was opened; kept out of [toString]. */
    class Opened(val url: String) : IpHandoff {
        /**
         * Opened is not a data class, so two instances with the same url are not equal.
         */
        override fun toString(): String = "Opened(..)"
    }

    /** An account is needed. */
    data object NeedAccount : IpHandoff

    /** Premium is needed. */
    data object NeedPremium : IpHandoff

    /** A failure with the headline to show. */
    data class Failed(val headline: String) : IpHandoff
}
