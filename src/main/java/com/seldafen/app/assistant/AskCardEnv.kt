package com.seldafen.app.assistant

import com.seldafen.app.paywall.PaywallCatalogState
import com.seldafen.core.wire.Tier
import com.seldafen.tunnel.identity.LocationCatalog
import java.util.Locale
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

/**
 * The facts and interaction callbacks handed to the Ask transcript and card renderers.
 */
data class AskCardEnv(
    val actions: Map<String, AskAction>,
    val running: Set<String>,
    val outcomes: Map<String, AskActionOutcome>,
    val live: Boolean,
    val inFlight: Boolean,
    val locale: Locale,
    val planCatalog: PaywallCatalogState,
    val entitled: Boolean,
    val connectionSummary: String,
    val currentLocationId: String? = null,
    val tier: Tier = Tier.FREE,
    val factValue: (String) -> AskFactValue,
    val onAction: (String) -> Unit,
    val onChoice: (String) -> Unit,
    val onPlanContinue: (String?, String?) -> Unit,
    val onPickLocation: (String) -> Unit,
    val onConfirmCancel: (String) -> Unit,
    val onDiagShare: (String) -> Unit,
    val onDiagNotNow: (String) -> Unit,
    val onDiagShowJson: () -> Unit,
    val onOpenUrl: (String) -> Unit,
    val onOpenSource: (String) -> Unit,
    val onCopied: () -> Unit,
    val onResearchWaited: (String) -> Unit,
    val onResearchCancel: (String) -> Unit,
    /** Loads the location catalog on demand; the default yields null. */
    val locationCatalog: suspend () -> LocationCatalog? = { null },
    val cardView: (String) -> AskCardView = { AskCardView.READY },
    val onRunAgain: () -> Unit = {},
) {
    /** True when the env is live and the card's view is in the READY state. */
    fun ready(actionId: String): Boolean = live && cardView(actionId).state == AskCardState.READY
}

// region Now seconds

/**
 * Injected now-seconds override. Default null reads the real clock.
 */
val LocalAskNowSeconds = staticCompositionLocalOf<Long?> { null }

/**
 * Integer division truncates, so 12_345 ms gives 12 s.
 */
@Composable
fun currentSeconds(): Long = LocalAskNowSeconds.current
    ?: (System.currentTimeMillis() / 1000)

/**
 * A second-grained ticker, collected only while the host is STARTED.
 */
@Composable
fun rememberNowSeconds(): State<Long> {
    val lifecycleOwner = LocalLifecycleOwner.current
    val injected = LocalAskNowSeconds.current
    // An injected value never ticks; it changes only when a different value is injected.
    if (injected != null) {
        // Injected clock: a fixed value, keyed so a new injection
        // replaces it.
        return remember(injected) { mutableStateOf(injected) }
    }
    // Seeds the state so the first frame already shows the real time before the coroutine runs.
    val seed = System.currentTimeMillis() / 1000
    // Keyed on the lifecycle owner, so a new owner cancels the old loop and starts another.
    return produceState(seed, lifecycleOwner) {
        // Ticking stops while the host is below STARTED and restarts on return, so no work runs in
        // the background.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // The value is set before the delay, so a restart shows the current second at once
                // instead of a stale one for up to a second.
                value = System.currentTimeMillis() / 1000
                delay(1_000L)
            }
        }
    }
}
// endregion

// region Owner-injected focus target

/**
 * The focus target applied through [arrivalFocus]; null = arrival focus
 * disabled.
 */
val LocalArrivalFocus = staticCompositionLocalOf<FocusRequester?> { null }

/** Attaches the injected arrival focus target, if there is one. */
@Composable
fun Modifier.arrivalFocus(): Modifier {
    // With no injected requester the modifier is returned unchanged, so arrival focus stays off.
    val requester = LocalArrivalFocus.current ?: return this
    return focusRequester(requester)
}
// endregion

// region Attention registry

/**
 * Whether a block requests attention.
 */
fun needsAttention(block: AskBlock): Boolean = when (block) {
    is AskBlock.Confirm -> true
    is AskBlock.Proposal -> true
    is AskBlock.Research -> true
    is AskBlock.DiagRequest -> block.actionId != null
    else -> false
}
// endregion

// region Shell, buttons, note

/**
 * Persistence note for cards without actions (plus the re-run chip):
 * EXPIRED and UNAVAILABLE states.
 */
@Composable
fun AskCardNote(
    view: AskCardView,
    onRunAgain: () -> Unit,
    enabled: Boolean = true,
) {
    val strings = rememberAskKeyText()
    // States other than EXPIRED and UNAVAILABLE render nothing here.
    when (view.state) {
        AskCardState.EXPIRED -> Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = strings.textOr("ask.card.expired", ""),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The chip appears only when the view allows a re-run; enabled only greys it out.
            if (view.runAgain) {
                AssistChip(
                    onClick = onRunAgain,
                    label = { Text(strings.textOr("ask.card.run_again", "")) },
                    // Keeps the 48dp minimum touch target.
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = enabled,
                )
            }
        }
        AskCardState.UNAVAILABLE -> Text(
            text = strings.textOr("ask.card.unavailable", ""),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        else -> Unit
    }
}

/** An affordance that can never be pressed — unavailable states only. */
@Composable
fun AskUnavailableButton(label: String, modifier: Modifier = Modifier) {
    // The no-op click and enabled = false mean presses do nothing, while 48dp keeps the touch
    // target size.
    OutlinedButton(
        onClick = {},
        enabled = false,
        modifier = modifier.heightIn(min = 48.dp),
    ) { Text(label) }
}

/** Shared card chrome; the card is a traversal group. */
@Composable
fun CardShell(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // As a traversal group, screen readers read the whole card before moving on.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .semantics { isTraversalGroup = true },
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
        ),
        border = androidx.compose.foundation.BorderStroke(
            1.dp, MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            content()
        }
    }
}
// endregion
