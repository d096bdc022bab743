/*
 * Renders account creation as a state machine driven by the view model's createFlow: each state
 * (Idle, Creating, Created, Failed, Unconfirmed) selects its own block of UI. Creation and retry
 * go through a data-use gate, whose overlay takes over the whole screen while present. Once a
 * number exists, the screen can copy it to the clipboard and save it to the credential manager,
 * keeping the copy label and the save result in local state tied to that number.
 */
package com.seldafen.app.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.seldafen.app.R
import com.seldafen.app.connect.rememberDataUseGate
import com.seldafen.app.design.FvpnTopBar
import com.seldafen.app.devices.PrivateClipboard

import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.CreateCredentialException

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Creates a new account behind the data-use gate, then shows the account
// number with options to copy it or save it to the credential manager.
@Composable
fun CreateAccountScreen(
    viewModel: AccountViewModel,
) {
    // Called before the gate check, so it stays in composition even while the gate overlay
    // replaces the rest of the screen.
    BackToHome(viewModel)

    val dataUseGate = rememberDataUseGate()
    val overlay = dataUseGate.overlay
    // While the gate has an overlay, only that overlay is drawn. The early return skips the top
    // bar and every flow state below.
    if (overlay != null) {
        overlay()
        return
    }

    // Each new createFlow value recomposes the screen and picks a different branch of the when
    // below. Collection pauses when the lifecycle drops below its active state.
    val flow by viewModel.createFlow.collectAsStateWithLifecycle()
    // This label and savedLabel are resolved during composition because the click lambdas that use
    // them cannot call stringResource.
    val number = stringResource(R.string.account_numberFieldLabel)
    val savedLabel = stringResource(R.string.account_create_savedCredentialLabel)
    val copiedText = stringResource(R.string.account_create_copied)
    val copyLabel = stringResource(R.string.account_create_copy)

    FvpnTopBar(
        title = stringResource(R.string.account_create_title),
        onUp = { viewModel.navigate(AccountDestination.Home) },
    ) { padding ->
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(padding)
                .testTag("account.create"),
        ) {
            Column(
                modifier = Modifier
                    .padding(16.dp),
            ) {
                // Binding the value to current lets the Created and Failed branches read their
                // properties through smart casts.
                when (val current = flow) {
                    CreateFlow.Idle -> {
                        Text(text = stringResource(R.string.account_create_explainer))
                        // create is handed to the gate as a callback rather than called directly.
                        Button(onClick = { dataUseGate.request(viewModel::create) }) {
                            Text(text = stringResource(R.string.account_identity_createAccount))
                        }
                    }

                    // No button is shown in this state, so this screen cannot start a second
                    // create while one is running.
                    CreateFlow.Creating -> {
                        Text(text = stringResource(R.string.account_create_creating))
                    }

                    is CreateFlow.Created -> {
                        // The context and coroutine scope are captured during composition for the
                        // copy and save click handlers.
                        val context = LocalContext.current
                        val coroutineScope = rememberCoroutineScope()
                        // Keyed on the account number, so a different number starts again with
                        // copied false and no save error.
                        var copied by remember(current.accountNumber) {
                            mutableStateOf(false)
                        }
                        var saveError by remember(current.accountNumber) {
                            mutableStateOf<String?>(null)
                        }
                        // Resets the "copied" label after a short delay.
                        LaunchedEffect(copied) {
                            // The effect restarts whenever copied changes. Setting it true again
                            // while it is already true does not change it, so the two-second timer
                            // keeps counting from the first click.
                            if (copied) {
                                delay(2_000)
                                copied = false
                            }
                        }

                        Text(
                            text = stringResource(R.string.account_create_yourNumber),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The formatted number is for display only. The clipboard and the
                            // credential both receive the raw accountNumber.
                            Text(
                                text = AccountNumber.format(current.accountNumber),
                                modifier = Modifier
                                    .testTag("account.create.number"),
                                fontFamily = FontFamily.Monospace,
                            )
                            // The field label becomes the clipboard entry's label.
                            TextButton(
                                onClick = {
                                    PrivateClipboard.copy(
                                        context, number, current.accountNumber,
                                    )
                                    copied = true
                                },
                                modifier = Modifier.testTag("account.create.copy"),
                            ) {
                                Text(text = if (copied) copiedText else copyLabel)
                            }
                        }
                        Text(text = stringResource(R.string.account_create_saveExplainer))
                        // Prefers the fragment activity for the credential request. When none is
                        // found, the plain context is used instead.
                        OutlinedButton(
                            onClick = {
                                val activity = context.findFragmentActivity()
                                val credentialContext = activity ?: context
                                coroutineScope.launch {
                                    // Only CreateCredentialException is caught here. Both paths
                                    // store outcome's result in saveError.
                                    try {
                                        CredentialManager.create(credentialContext)
                                            .createCredential(
                                                credentialContext,
                                                CreatePasswordRequest(
                                                    id = savedLabel,
                                                    password = current.accountNumber,
                                                ),
                                            )
                                        // Success passes null to outcome. Whatever it returns
                                        // replaces any earlier message.
                                        saveError =
                                            CreateAccountPasswordSave.outcome(null)
                                    } catch (error: CreateCredentialException) {
                                        saveError =
                                            CreateAccountPasswordSave.outcome(error)
                                    }
                                }
                            },
                            modifier = Modifier.testTag("account.create.save"),
                        ) {
                            Text(text = stringResource(R.string.account_create_saveToPasswordManager))
                        }
                        // The error line appears only when saveError is non-null.
                        saveError?.let { message ->
                            Text(
                                text = message,
                                modifier = Modifier.testTag("account.create.saveError"),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                        // Dismisses the number card by navigating Home.
                        Button(onClick = { viewModel.navigate(AccountDestination.Home) }) {
                            Text(text = stringResource(R.string.account_done))
                        }
                    }

                    is CreateFlow.Failed -> {
                        // The failure headline comes from the Failed state's entry.
                        Text(
                            text = current.entry.headline,
                            color = MaterialTheme.colorScheme.error,
                        )
                        // Retry goes back through the same gate as the first attempt.
                        Button(onClick = { dataUseGate.request(viewModel::create) }) {
                            Text(text = stringResource(R.string.account_tryAgain))
                        }
                    }

                    // This state offers no retry or Done button. Leaving the screen is only
                    // possible through the top bar's up action, which navigates Home.
                    CreateFlow.Unconfirmed -> {
                        Text(
                            text = stringResource(R.string.account_create_unconfirmed),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        }
    }
}
