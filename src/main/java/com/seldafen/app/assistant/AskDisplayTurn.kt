package com.seldafen.app.assistant

/** One rendered turn in the ask-mode conversation. */
sealed interface AskDisplayTurn {
/**
 * copy(text = ...) keeps the old runAgainText, because the default is computed only at
 * construction.
 */
data class User(
        val text: String,
        /**
         * Text to run again for this turn. Defaults to [text], or null
         * when [text] is blank.
         */
        val runAgainText: String? = text.takeIf { it.isNotBlank() },
    ) : AskDisplayTurn

    /**
     * Integer division drops milliseconds, so 1999 ms becomes 1.
     */
    data class Assistant(
        val response: AskTurnResponse,
        /** Unix time in seconds. */
        val receivedAt: Long = System.currentTimeMillis() / 1000,
        /** True for turns restored rather than received live. */
        val restored: Boolean = false,
    ) : AskDisplayTurn

    data object Unparsed : AskDisplayTurn
}
