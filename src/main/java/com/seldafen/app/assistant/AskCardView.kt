package com.seldafen.app.assistant

/**
 * The rendered view of one action card: its [state], plus whether an expired
 * card offers Run again ([runAgain]).
 */
data class AskCardView(val state: AskCardState, val runAgain: Boolean = false) {
    companion object {
        /**
         * A shared default with runAgain false. As a data class, it equals any other READY view
         * without runAgain.
         */
        val READY = AskCardView(AskCardState.READY)
    }
}
