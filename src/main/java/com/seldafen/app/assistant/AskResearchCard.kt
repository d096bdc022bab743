package com.seldafen.app.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * Client-side 5..60 bound for the wait.
 */
internal fun clampWaitSeconds(afterS: Int): Int = afterS.coerceIn(5, 60)

/**
 * The elapsed-seconds timer for the wait. Ticks 1 Hz while `isResumed()`; when the
 * lifecycle is paused the accumulation freezes rather than running or firing. Invokes
 * [onTick] with the running elapsed count and, after [seconds] ticks of actual resumed time,
 * returns `true`. Kept outside the composable so the pause guard can be driven with an
 * injectable [sleep] and lifecycle probe.
 */
internal suspend fun runResearchWait(
    seconds: Int,
    isResumed: () -> Boolean,
    sleep: suspend (Long) -> Unit,
    onTick: (Int) -> Unit,
): Boolean {
    // With `seconds <= 0` the loop is skipped and the call returns at once without ticking. The
    // composable's clamp keeps it at 5 or more.
    var elapsed = 0
    while (elapsed < seconds) {
        if (!isResumed()) {
            // While paused, the loop polls every 250 ms without advancing `elapsed`, so the wait
            // resumes where it stopped.
            sleep(PAUSE_POLL_MS)
            continue
        }
        sleep(TICK_MS)
        // A pause that begins during the one-second sleep discards that second, so time spent
        // paused is never counted.
        if (!isResumed()) continue
        elapsed++
        onTick(elapsed)
    }
    // This is reached only after `seconds` resumed ticks. If the effect is cancelled, `delay`
    // throws and the callback never fires.
    return true
}

/**
 * Research wait card. While live and without an outcome it runs the client-side timer;
 * `onResearchWaited(actionId)` fires the moment the timer elapses in `RESUMED`.
 */
@Composable
internal fun AskResearchCard(
    research: AskBlock.Research,
    env: AskCardEnv,
    active: Boolean,
) {
    val txt = rememberAskKeyText()
    // This is null when the action is missing or has no wait params. In that case no timer runs,
    // but the card still renders.
    val seconds = env.actions[research.actionId]
        ?.researchWaitParams()
        ?.let { clampWaitSeconds(it.afterS) }
    val outcome = env.outcomes[research.actionId]
    // `expired`/`unavailable` are terminal on the wait action itself; an outcome recorded for
    // the action takes precedence over that terminal state.
    val isTerminal =
        outcome == null && env.cardView(research.actionId).let {
            it.state == AskCardState.EXPIRED || it.state == AskCardState.UNAVAILABLE
        }
    val lifecycleOwner = LocalLifecycleOwner.current
    var elapsedS by remember { mutableIntStateOf(0) }

    // Latch the freshest handler so the runner effect keys on the action identity only.
    val freshOnResearchWaited = rememberUpdatedState(env.onResearchWaited)

    // The wait runs in composition so it survives recompositions. Keyed on the action id so a
    // new action instance resets the timer. A block that already has an outcome never starts it.
    if (active && seconds != null && outcome == null) {
        // Leaving the enclosing condition, for example when an outcome arrives or `active` turns
        // false, removes this effect and cancels the running wait.
        LaunchedEffect(research.actionId) {
            val completed =
                runResearchWait(
                    seconds = seconds,
                    isResumed = { lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) },
                    sleep = { delay(it) },
                    onTick = { elapsedS = it },
                )
            // The handler is read at completion time, so a handler swapped mid-wait is the one
            // that gets called.
            if (completed) freshOnResearchWaited.value(research.actionId)
        }
    }
    CardShell {
        Text(
            txt.textOr(research.labelKey, research.fallback),
            style = MaterialTheme.typography.titleSmall,
            // Polite, never Assertive: the elapsed time updates once a second.
            modifier =
                Modifier.semantics {
                    heading()
                    liveRegion = LiveRegionMode.Polite
                },
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Busy indicator only while the wait is still pending; once terminal the status text
            // hands off to `AskCardNote` below.
            if (outcome == null && !isTerminal) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
            Text(
                if (isTerminal) {
                    ""
                } else if (outcome != null) {
                    txt.textOr(AskCardCopy.outcomeKey(outcome), research.fallback)
                } else {
                    txt.textOr("ask.research.elapsed",
                        research.fallback,
                        mapOf("time" to "%d:%02d".format(elapsedS / 60, elapsedS % 60)),
                    )
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (isTerminal) {
            AskCardNote(
                view = env.cardView(research.actionId),
                onRunAgain = env.onRunAgain,
                enabled = !env.inFlight,
            )
        }
        // Cancel stays visible while no outcome exists, even in a terminal state. It is enabled
        // only when the card is active.
        if (outcome == null) {
            OutlinedButton(
                onClick = { env.onResearchCancel(research.actionId) },
                modifier = Modifier.heightIn(min = 48.dp).arrivalFocus(),
                enabled = active,
            ) { Text(txt.textOr("ask.research.cancel", research.fallback)) }
        }
    }
}

/** 1 Hz while resumed. */
private const val TICK_MS = 1_000L

/**
 * While paused the timer neither runs nor fires; it polls until the lifecycle resumes.
 */
private const val PAUSE_POLL_MS = 250L
