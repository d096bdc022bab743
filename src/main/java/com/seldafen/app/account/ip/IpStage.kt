package com.seldafen.app.account.ip

/** Which sheet page is showing. */
sealed interface IpStage {
    data object Home : IpStage
    /**
     * A plain class, so two Code stages are equal only when they are the same instance.
     */
    class Code(val code: String, val qr: String, val first: Boolean) : IpStage {
        // Keeps the code out of logs.
        override fun toString() = "Code(..)"
    }
    data object NewAddress : IpStage
    data object SetupWarn : IpStage
    data class ImportCode(val invalid: Boolean) : IpStage
}
