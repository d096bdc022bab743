package com.seldafen.app.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.seldafen.app.R
import com.seldafen.app.account.AccountViewModel
import com.seldafen.app.account.PairMintState
import com.seldafen.app.connect.ReasonAction
import com.seldafen.app.connect.rememberDataUseGate
import com.seldafen.app.design.FvpnType

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The Android TV pairing surface: mints a pairing code, shows the code, counts down the time left
 * until it expires, and polls for the claim, advancing off once the TV is linked.
 *
 * Minting is routed through the [rememberDataUseGate] handoff. The poll is a loop inside a
 * `LaunchedEffect`, so leaving the screen cancels it.
 *
 * @param viewModel the [AccountViewModel]; the screen drives it via `mintPairingCode`,
 *   `pollForClaim`, and the `pairMint` / `uiState` flows.
 * @param onLinked called once the TV account becomes linked so the caller can advance.
 */
@Composable
public fun TvPairingScreen(
    viewModel: AccountViewModel,
    onLinked: () -> Unit,
) {
    val gate = rememberDataUseGate()
    // The first mint is requested once: a prompt declined with Back is raised again only when the user asks.
    var autoRequested by remember { mutableStateOf(false) }
    // While the data-use gate shows its overlay, the screen draws only that and returns early.
    // Every effect below then leaves composition, so the tick and the poll stop, and they start
    // afresh when the screen comes back.
    gate.overlay?.let {
        it()
        return
    }

    val pairMint by viewModel.pairMint.collectAsStateWithLifecycle()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // Tick the clock once a second off the wall clock so the displayed remaining time stays live.
    var nowEpochSeconds by remember { mutableLongStateOf(System.currentTimeMillis() / 1_000L) }

    // Mint a pairing code the first time the screen opens (guarded against a duplicate mint by state).
    // Goes through the data-use gate.
    LaunchedEffect(Unit) {
        // Reads the flow's current value rather than the collected state. Re-entering composition
        // after the overlay therefore mints only while still Idle, and asks only once.
        if (!autoRequested && viewModel.pairMint.value is PairMintState.Idle) {
            autoRequested = true
            gate.request { viewModel.mintPairingCode() }
        }
    }

    LaunchedEffect(Unit) {
        while (isActive) {
            delay(1_000L)
            // The time is re-read from the wall clock on each tick instead of adding one second.
            // Any drift in delay therefore never builds up in the countdown.
            nowEpochSeconds = System.currentTimeMillis() / 1_000L
        }
    }

    // Advance to wherever the caller wants to go next as soon as the TV is linked.
    LaunchedEffect(uiState.linked) {
        // This runs on the first composition too, so an account that is already linked advances at
        // once.
        if (uiState.linked) onLinked()
    }

    // Poll for the claim while a live Ready code exists, until it expires or the TV is linked.
    // After each claim check the next interval takes the last failure's BACK_OFF action into account.
    LaunchedEffect(pairMint) {
        // The effect is keyed on pairMint. A retry that yields a new Ready code restarts the loop
        // at the start interval, and any non-Ready state ends polling.
        val ready = pairMint as? PairMintState.Ready ?: return@LaunchedEffect
        var intervalSeconds = TvPairingPoll.startIntervalSeconds()
        while (isActive) {
            // Expiry is checked before waiting, so a code already past its expiry is never polled.
            if (TvPairingPoll.hasExpired(ready.expiresAtEpochSeconds, System.currentTimeMillis() / 1_000L)) break
            delay(intervalSeconds * 1_000L)
            // Linked is re-read from the flow after the wait, since it may have flipped while this
            // loop was asleep.
            if (viewModel.uiState.value.linked) break
            viewModel.pollForClaim()
            // This reads the failure recorded once pollForClaim returns. Only a BACK_OFF action
            // widens the next interval.
            val backOff = viewModel.uiState.value.plan.lastFailure?.action == ReasonAction.BACK_OFF
            intervalSeconds = TvPairingPoll.nextIntervalSeconds(intervalSeconds, backOff)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.tv_pairing_title),
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(24.dp))

        when (val mint = pairMint) {
            PairMintState.Idle, PairMintState.Minting -> {
                Text(
                    text = stringResource(R.string.tv_pairing_preparing),
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
            is PairMintState.Ready -> {
                // nowEpochSeconds changes every second, so this recomposes and the countdown and
                // expiry switch stay live.
                val remaining = TvPairingPoll.remainingSeconds(mint.expiresAtEpochSeconds, nowEpochSeconds)
                if (remaining <= 0L) {
                    Text(
                        text = stringResource(R.string.tv_pairing_expired),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(16.dp))
                    // A retry goes through the same data-use gate as the first mint.
                    TvFocusCard(
                        onClick = { gate.request { viewModel.mintPairingCode() } },
                        modifier = Modifier.testTag("tv.pairing.retry"),
                    ) { Text(stringResource(R.string.tv_pairing_try_again)) }
                } else {
                    Text(
                        text = stringResource(R.string.tv_pairing_instructions),
                        style = MaterialTheme.typography.bodyLarge,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(24.dp))
                    Text(
                        text = mint.code,
                        modifier = Modifier.testTag("tv.pairing.code"),
                        style = FvpnType.numeric.copy(fontSize = 96.sp),
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = stringResource(R.string.tv_pairing_expires_in, TvPairingPoll.countdownText(remaining)),
                        modifier = Modifier.testTag("tv.pairing.countdown"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(24.dp))
                    Text(
                        text = stringResource(R.string.tv_pairing_privacy_note),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            is PairMintState.Failed -> {
                Text(
                    text = mint.entry.headline,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(16.dp))
                TvFocusCard(
                    onClick = { gate.request { viewModel.mintPairingCode() } },
                    modifier = Modifier.testTag("tv.pairing.retry"),
                ) { Text(stringResource(R.string.tv_pairing_try_again)) }
            }
        }
    }
}
