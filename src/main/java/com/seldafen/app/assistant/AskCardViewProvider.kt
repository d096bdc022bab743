/*
 * Binds one assistant turn's reply state so that a card id alone is enough to get its AskCardView
 * from AskCardLedger.viewFor.
 */
package com.seldafen.app.assistant

/** Resolves the card view for a card id within one assistant turn. */
internal class AskCardViewProvider(
    private val turn: AskDisplayTurn,
    private val latestReply: Boolean,
    private val nowS: Long,
    private val baseEnv: AskCardEnv,
    private val precedingUser: String?,
) : Function1<String, AskCardView> {
    override fun invoke(id: String): AskCardView {
        // The cast throws unless turn is an Assistant. Only the presence of precedingUser is
        // passed on, not its text.
        return AskCardLedger.viewFor(
            turn as AskDisplayTurn.Assistant,
            id,
            latestReply,
            nowS,
            baseEnv.outcomes,
            baseEnv.running,
            precedingUser != null,
        )
    }
}
