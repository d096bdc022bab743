package com.seldafen.app.account

import com.seldafen.app.registry.AppRegistry
import com.seldafen.app.registry.NumberAnswer
import com.seldafen.app.registry.NumberStep

/**
 * Alternates between [ask] and [probe] for at most three rounds until [ask] answers "done", and
 * returns that step. Returns `null` when [ask] gives no step, when the number it wants probed is
 * missing, when the step is unknown, or when the rounds run out.
 *
 * @param probe called only when [ask] answers "probe_stored"/"probe_pending"; checks the given
 * number and returns its [NumberAnswer].
 */
public suspend fun settleNumbers(
    stored: String?,
    pending: String?,
    serverLast4: String?,
    ask: (storedPresent: Boolean, pendingPresent: Boolean, storedLast4: String?, serverLast4: String?, pendingEvidence: NumberAnswer?, storedEvidence: NumberAnswer?) -> NumberStep? =
        AppRegistry::numberRecoveryStep,
    probe: suspend (String) -> NumberAnswer,
): NumberStep? {
    // Evidence persists across rounds, so each ask sees every answer gathered so far; a repeated
    // probe overwrites it.
    var storedEvidence: NumberAnswer? = null
    var pendingEvidence: NumberAnswer? = null
    repeat(3) {
        val step = ask(
            stored != null,
            pending != null,
            stored?.let(AccountNumber::last4),
            serverLast4,
            pendingEvidence,
            storedEvidence,
        ) ?: return null
        when (step.next) {
            "done" -> return step
            "probe_stored" ->
                storedEvidence = stored?.let { probe(it) } ?: return null
            "probe_pending" ->
                pendingEvidence = pending?.let { probe(it) } ?: return null
            else -> return null
        }
    }
    // Reached when the third round still probes; that last answer is gathered but never passed to
    // ask.
    return null
}
