package com.seldafen.app.assistant

/**
 * Per-turn card state, derived from the action's class and the facts of the
 * turn it belongs to.
 */
internal object AskCardLedger {
    /** A WRITE or CONSENT card stays ready for 10 min after receipt. */
    const val PENDING_TTL_S = 10 * 60L

    /**
     * Check order matters. An unknown kind is UNAVAILABLE even with an outcome, and an outcome
     * wins over in-flight and over not being the latest, so older finished cards still show DONE.
     */
    fun derive(
        kind: String?,
        ageS: Long,
        latest: Boolean,
        restored: Boolean,
        hasOutcome: Boolean,
        inFlight: Boolean,
        precedingUser: Boolean,
        // Seconds left on the action's confirm block; null when there is none.
        blockExpiresInS: Long? = null,
        // false when a money card carries no token; null when not known.
        tokenPresent: Boolean? = null,
    ): AskCardView {
        // A null kind and an unmapped kind both land here.
        val cls = kind?.let(CLASS_OF::get) ?: return AskCardView(AskCardState.UNAVAILABLE)
        // A card with an outcome is done.
        if (hasOutcome) return AskCardView(AskCardState.DONE)
        if (inFlight) return AskCardView(AskCardState.RUNNING)
        // Once a newer turn exists, an older live card goes inert.
        if (!latest) return AskCardView(AskCardState.INERT)
        val state = when (cls) {
            ActionClass.NAV -> AskCardState.READY
            ActionClass.WRITE, ActionClass.CONSENT ->
                if (ageS < PENDING_TTL_S) AskCardState.READY else AskCardState.EXPIRED
            // A money card expires when it has no token or its block's
            // deadline has passed.
            ActionClass.MONEY -> when {
                tokenPresent == false -> AskCardState.EXPIRED
                // A deadline of exactly 0 counts as passed. Without a confirm block there is no
                // time limit.
                blockExpiresInS != null && blockExpiresInS <= 0L -> AskCardState.EXPIRED
                else -> AskCardState.READY
            }
            // A wait card in a restored transcript is expired.
            ActionClass.WAIT ->
                if (restored) AskCardState.EXPIRED else AskCardState.READY
        }
        // An expired card offers Run again when a user turn precedes it.
        return AskCardView(state, runAgain = state == AskCardState.EXPIRED && precedingUser)
    }

    /** The derive() call fed from a transcript turn. */
    fun viewFor(
        turn: AskDisplayTurn.Assistant,
        actionId: String,
        latest: Boolean,
        nowS: Long,
        outcomes: Map<String, AskActionOutcome>,
        running: Set<String>,
        precedingUser: Boolean,
    ): AskCardView {
        val action = turn.response.actions[actionId]
        val kind = action?.kind
        val isMoney = kind != null && CLASS_OF[kind] == ActionClass.MONEY
        val confirm = turn.response.blocks
            .filterIsInstance<AskBlock.Confirm>()
            .firstOrNull { it.actionId == actionId }
        return derive(
            kind,
            (nowS - turn.receivedAt).coerceAtLeast(0L),
            latest,
            turn.restored,
            actionId in outcomes,
            actionId in running,
            precedingUser,
            blockExpiresInS = confirm?.let { it.expiresAt - nowS },
            // A money card in a restored transcript carries no token.
            tokenPresent = if (isMoney) !turn.restored else null,
        )
    }

    private enum class ActionClass { NAV, WRITE, CONSENT, MONEY, WAIT }

    // A kind missing from this map derives UNAVAILABLE.
    private val CLASS_OF: Map<String, ActionClass> = buildMap {
        listOf(
            "open_paywall", "open_screen",
            "open_help", "open_app_update", "open_manage_subscription",
            "open_store_refund", "email_support", "show_account_number",
            "share_report",
        ).forEach { put(it, ActionClass.NAV) }
        listOf(
            "repair_now", "hard_restart", "connect", "switch_location",
            "disconnect", "set_setting", "set_multihop", "set_access_method",
            "run_mtu_probe", "restore_purchases",
        ).forEach { put(it, ActionClass.WRITE) }
        put("send_diag", ActionClass.CONSENT)
        put("confirm", ActionClass.MONEY)
        put("purchase", ActionClass.MONEY)
        put("research_wait", ActionClass.WAIT)
    }

    /** The kinds a card can render; derive() reads the same map. */
    internal val KINDS: Set<String> get() = CLASS_OF.keys
}
