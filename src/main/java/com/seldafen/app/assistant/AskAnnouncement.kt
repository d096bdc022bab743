package com.seldafen.app.assistant

import java.util.Locale

/**
 * Builds a plain-text announcement for an assistant reply: the reply's prose
 * when there is any, otherwise a line derived from its first block.
 */
object AskAnnouncement {
    /**
     * Never returns null; an empty string means there is nothing to announce.
     */
    fun text(
        reply: AskTurnResponse,
        kt: AskKeyText,
        locale: Locale,
        dateText: (Long) -> String,
    ): String {
        // Markdown asterisks and backticks are stripped so the text reads plainly; several text
        // blocks are joined with single spaces.
        val prose = reply.blocks.filterIsInstance<AskBlock.Text>()
            .joinToString(" ") { it.md.replace("*", "").replace("`", "") }
        if (prose.isNotBlank()) return prose

        // A reply with no blocks at all announces nothing.
        val anchor = reply.blocks.firstOrNull() ?: return ""
        // Only the first block counts. Kinds not listed give null, which becomes an empty string
        // and falls through to the fallback below.
        val rendered = when (anchor) {
            is AskBlock.Confirm -> kt.render(AskCardCopy.confirmSummary(anchor, locale, dateText))
            is AskBlock.Outcome -> kt.render(AskCardCopy.outcome(anchor, dateText))
            is AskBlock.Denied -> kt.text(anchor.reasonKey)
            is AskBlock.DiagRequest -> kt.text(anchor.whyKey)
            is AskBlock.Research -> kt.text(anchor.labelKey)
            is AskBlock.PlanOffer -> kt.text("ask.plan.tier.premium")
            is AskBlock.Status -> kt.text("ask.status.tier.${anchor.tier}")
            is AskBlock.Action -> kt.text(anchor.labelKey)
            is AskBlock.Notice -> anchor.md.replace("*", "").replace("`", "")
            is AskBlock.Code -> kt.text(
                if (anchor.kind == AskCodeKind.HANDOFF) {
                    "ask.code.caption.handoff"
                } else {
                    "ask.code.caption.support"
                },
            )
            is AskBlock.Diagnosis -> kt.text("ask.diagnosis.state.${anchor.state.wire()}")
            else -> null
        }.orEmpty()
        if (rendered.isNotBlank()) return rendered

        // The block's fallback text is English, so it is only used for
        // English or unknown reply languages.
        val replyLanguage = AskReplyLanguage.sanitized(reply.lang)
        return if (replyLanguage == null || replyLanguage.startsWith("en", ignoreCase = true)) {
            anchor.fallback
        } else {
            ""
        }
    }
}
