/*
 * Renders the paywall's web-checkout flow as a Compose screen driven by a WebCheckout's state
 * flow. WebCheckoutPane collects that state, attaches a CheckoutHost that launches the checkout
 * tab and raises the app, detaches it on dispose, and passes each resume on to the checkout. Each
 * state branch then draws text and PaneButtons whose clicks call checkout intents or the caller's
 * callbacks. OtherDevicePane and StoreManagedPane render the two states that carry a URL, and
 * Waiting renders the progress states. PaneButton picks a button style per device type and gives
 * initial focus on TV, while findHostActivity and openLink are Context helpers.
 */
package com.seldafen.app.paywall

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R
import com.seldafen.app.billing.web.CheckoutHost
import com.seldafen.app.billing.web.CheckoutTabContract
import com.seldafen.app.billing.web.WebCheckout
import com.seldafen.app.billing.web.WebCheckoutState
import com.seldafen.app.billing.web.bringAppToFront
import com.seldafen.app.connect.ReasonAction
import com.seldafen.app.mesh.MeshQrCode

/**
 * The web-checkout surface inside the paywall: a render of the [WebCheckout]'s
 * state with the host-supplied [PaywallHeader]. The pane interacts with the
 * checkout only through [WebCheckout]'s intents.
 */
@Suppress("CyclomaticComplexMethod")
@Composable
fun WebCheckoutPane(
    checkout: WebCheckout,
    header: PaywallHeader,
    isTv: Boolean,
    onUseAccountNumber: () -> Unit,
    onCreateAccount: () -> Unit,
    onDismiss: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and every
    // new state recomposes the when below.
    val state by checkout.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The host Activity, used to bring the app back to the front; null when
    // the pane is not hosted inside an Activity.
    val activity = context.findHostActivity()
    // The result callback is empty, so the tab's result is never read here; the pane's only signal
    // after the tab closes is the ON_RESUME forwarded below.
    val launcher = rememberLauncherForActivityResult(CheckoutTabContract()) {}
    // The host is attached to the checkout for the lifetime of this composition.
    DisposableEffect(checkout, launcher) {
        checkout.attach(
            object : CheckoutHost {
                // Returns false instead of throwing when no activity can handle the launch, so the
                // checkout receives a failed open as a value.
                override fun open(url: String): Boolean =
                    try {
                        launcher.launch(url)
                        true
                    } catch (_: ActivityNotFoundException) {
                        false
                    }

                override fun bringToFront() {
                    // Does nothing when the pane has no host Activity.
                    activity?.let { bringAppToFront(it) }
                }
            },
        )
        onDispose {
            // Clears the host so the checkout keeps no reference to this launcher or Activity once
            // the composition leaves.
            checkout.attach(null)
        }
    }
    // Runs on every ON_RESUME of the host lifecycle, such as returning from the checkout tab, and
    // leaves it to the checkout to decide what a resume means.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { checkout.onResume() }
    // The Polite live region lets accessibility services announce the text that replaces the old
    // content when the state changes.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .testTag("paywall.web"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The TV other-device handoff shows no header.
        val tvOtherDevice = isTv && state is WebCheckoutState.OtherDevice
        // For example, a TV in OtherDevice skips the title and body, while a phone in OtherDevice
        // still shows them.
        if (!tvOtherDevice) {
            // A null header title falls back to the default title resource; a null body draws
            // nothing.
            Text(
                text = header.title ?: stringResource(R.string.paywall_title_go_premium),
                style = MaterialTheme.typography.headlineSmall,
            )
            header.body?.let { body -> Text(text = body, modifier = Modifier.padding(top = 4.dp)) }
        }

        // The state is copied into the local s because a delegated property cannot be smart-cast,
        // and the Failed, OtherDevice and StoreManaged branches read their fields from s.
        when (val s = state) {
            WebCheckoutState.Idle -> {
                Text(
                    text = stringResource(R.string.paywall_web_hint),
                    modifier = Modifier.padding(top = 8.dp).testTag("paywall.web.hint"),
                )
                // focus = true marks the primary action, which requests focus on TV; on phones the
                // flag has no effect.
                PaneButton(
                    isTv = isTv,
                    tag = "paywall.web.cta",
                    onClick = checkout::start,
                    focus = true,
                ) { Text(stringResource(R.string.paywall_web_cta)) }
                // The sign-in-with-existing-account button appears only on phones, here and in the
                // NeedAccount and Expired branches.
                if (!isTv) {
                    PaneButton(
                        isTv = isTv,
                        tag = "paywall.signinExisting",
                        onClick = onUseAccountNumber,
                        focus = false,
                        textButton = true,
                    ) { Text(stringResource(R.string.paywall_signin_existing)) }
                }
            }
            // Here the primary action goes to the host's onCreateAccount callback, not to a
            // checkout intent.
            WebCheckoutState.NeedAccount -> {
                Text(
                    text = stringResource(R.string.paywall_web_need_account),
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .testTag("paywall.web.needAccount"),
                )
                PaneButton(
                    isTv = isTv,
                    tag = "paywall.web.createAccount",
                    onClick = onCreateAccount,
                    focus = true,
                ) { Text(stringResource(R.string.paywall_web_create_account)) }
                if (!isTv) {
                    PaneButton(
                        isTv = isTv,
                        tag = "paywall.signinExisting",
                        onClick = onUseAccountNumber,
                        focus = false,
                        textButton = true,
                    ) { Text(stringResource(R.string.paywall_signin_existing)) }
                }
            }
            // The progress states show only a spinner and a status line, so on TV the dismiss
            // button at the end is their only action.
            WebCheckoutState.Opening -> Waiting(R.string.paywall_web_opening, "paywall.web.opening")
            is WebCheckoutState.Paying -> Waiting(R.string.paywall_web_paying, "paywall.web.paying")
            // Checking reads an object state, while Paying is matched by type, so only Paying can
            // carry data; this branch uses none of it.
            WebCheckoutState.Checking -> Waiting(R.string.paywall_web_checking, "paywall.web.checking")
            // Done and Activating look identical on purpose.
            WebCheckoutState.Activating, WebCheckoutState.Done ->
                Waiting(R.string.paywall_web_activating, "paywall.web.activating")
            is WebCheckoutState.Unfinished -> {
                // The Unfinished state's fields are not read; the branch shows fixed texts.
                Text(
                    text = stringResource(R.string.paywall_web_unfinished_title),
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = stringResource(R.string.paywall_web_unfinished_body),
                    modifier = Modifier.padding(top = 4.dp),
                )
                // Resume is the focused primary action and Check again the secondary text button.
                PaneButton(
                    isTv = isTv,
                    tag = "paywall.web.resume",
                    onClick = checkout::continueCheckout,
                    focus = true,
                ) { Text(stringResource(R.string.paywall_web_resume)) }
                PaneButton(
                    isTv = isTv,
                    tag = "paywall.web.checkAgain",
                    onClick = checkout::checkAgain,
                    focus = false,
                    textButton = true,
                ) { Text(stringResource(R.string.paywall_action_check_again)) }
            }
            WebCheckoutState.Expired -> {
                Text(
                    text = stringResource(R.string.paywall_web_expired),
                    modifier = Modifier.padding(top = 8.dp).testTag("paywall.web.expired"),
                )
                // This button reuses the Idle call-to-action label but calls startAgain rather
                // than start.
                PaneButton(
                    isTv = isTv,
                    tag = "paywall.web.startAgain",
                    onClick = checkout::startAgain,
                    focus = true,
                ) { Text(stringResource(R.string.paywall_web_cta)) }
                if (!isTv) {
                    PaneButton(
                        isTv = isTv,
                        tag = "paywall.signinExisting",
                        onClick = onUseAccountNumber,
                        focus = false,
                        textButton = true,
                    ) { Text(stringResource(R.string.paywall_signin_existing)) }
                }
            }
            // An OPEN_ACCOUNT reason demotes "Try again" to a text button
            // beneath the account action.
            is WebCheckoutState.Failed -> {
                // The headline comes from the failure entry and is drawn in the theme's error
                // color.
                Text(
                    text = s.entry.headline,
                    modifier = Modifier.padding(top = 8.dp).testTag("paywall.web.failed"),
                    color = MaterialTheme.colorScheme.error,
                )
                // The entry's action adds at most one extra button above the retry button.
                when (s.entry.action) {
                    ReasonAction.OPEN_ACCOUNT -> PaneButton(
                        isTv = isTv,
                        tag = "paywall.web.createAccount",
                        onClick = onUseAccountNumber,
                        focus = true,
                    ) { Text(stringResource(R.string.paywall_web_create_account)) }

                    // No support link on TV: it would need a browser.
                    ReasonAction.CONTACT_SUPPORT -> if (!isTv) {
                        // Opens a fixed help page through openLink, which does nothing if no app
                        // handles the link.
                        PaneButton(
                            isTv = isTv,
                            tag = "paywall.web.contactSupport",
                            onClick = { context.openLink("https://support.example/help") },
                            focus = false,
                            textButton = true,
                        ) { Text(stringResource(R.string.paywall_contact_support)) }
                    }

                    else -> Unit // other actions rely on the retry button below
                }
                // Worked cases: with OPEN_ACCOUNT, retry is a text button without initial focus
                // because the account button holds focus; with any other action, retry is a filled
                // button and takes TV focus. Retry calls start, the same intent as the Idle
                // call-to-action.
                PaneButton(
                    isTv = isTv,
                    tag = "paywall.web.retry",
                    onClick = { checkout.start() },
                    focus = s.entry.action != ReasonAction.OPEN_ACCOUNT,
                    textButton = s.entry.action == ReasonAction.OPEN_ACCOUNT,
                ) { Text(stringResource(R.string.paywall_action_retry)) }
            }
            is WebCheckoutState.OtherDevice -> OtherDevicePane(s.url, isTv)
            is WebCheckoutState.StoreManaged -> StoreManagedPane(s.manageUrl, isTv, context)
        }

        // Dismiss button, shown on TV only.
        if (isTv) {
            // Dismiss comes last and never asks for initial focus, so a focused primary action
            // above it keeps focus on entry.
            PaneButton(
                isTv = isTv,
                tag = "paywall.close",
                onClick = onDismiss,
                focus = false,
                textButton = true,
            ) { Text(stringResource(R.string.paywall_action_not_now)) }
        }
    }
}

/** Progress indicator with a status line beneath it. */
@Composable
private fun Waiting(textRes: Int, tag: String) {
    // Waiting has no layout of its own; its two children go into the caller's Column.
    CircularProgressIndicator(
        modifier = Modifier.padding(top = 12.dp).size(24.dp),
    )
    Text(
        text = stringResource(textRes),
        modifier = Modifier.padding(top = 8.dp).testTag(tag),
    )
}

/**
 * Shows the handoff URL as text, as a QR code and behind a copy button, in a side-by-side layout
 * on TV and a stacked one on phones. The body text resource is also chosen by isTv.
 */
@Composable
private fun OtherDevicePane(url: String, isTv: Boolean) {
    val clipboard = LocalClipboardManager.current
    // copied is remembered, so once set it stays true through recomposition and the button label
    // switches to the copied wording.
    var copied by remember { mutableStateOf(false) }
    val body = stringResource(
        if (isTv) R.string.paywall_web_other_device_body else R.string.paywall_web_no_browser,
    )
    // Held as a composable lambda so both layouts share one copy button. Its click handler is
    // remembered with clipboard and url as keys, so it is rebuilt only when one of them changes.
    val copyLink: @Composable () -> Unit = {
        PaneButton(
            isTv = isTv,
            tag = "paywall.web.copyLink",
            onClick = remember(clipboard, url) {
                {
                    // The URL goes to the clipboard as plain text, without styling.
                    clipboard.setText(AnnotatedString(url))
                    copied = true
                }
            },
            focus = isTv,
            textButton = true,
        ) {
            Text(
                stringResource(
                    if (copied) R.string.paywall_web_link_copied else R.string.paywall_web_copy_link,
                ),
            )
        }
    }
    Text(
        text = stringResource(R.string.paywall_web_other_device_title),
        modifier = Modifier.padding(top = 8.dp),
        style = MaterialTheme.typography.titleMedium,
    )
    // On TV, weight(1f) lets the text column take all the row width the fixed 160dp QR code
    // leaves, with 24dp spacing between them.
    if (isTv) {
        // TV: the text column sits beside the QR code.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = body,
                    modifier = Modifier.testTag("paywall.web.otherDevice"),
                )
                Text(
                    text = url,
                    modifier = Modifier.padding(top = 8.dp).testTag("paywall.web.link"),
                    style = MaterialTheme.typography.bodySmall,
                )
                copyLink()
            }
            MeshQrCode(url, Modifier.size(160.dp))
        }
    } else {
        // Phone: the QR code sits between the text and the copyable link.
        Text(
            text = body,
            modifier = Modifier.padding(top = 4.dp).testTag("paywall.web.otherDevice"),
        )
        // The phone QR code is larger, 220dp, and placed between the body text and the link text.
        MeshQrCode(url, Modifier.padding(top = 12.dp).size(220.dp))
        Text(
            text = url,
            modifier = Modifier.padding(top = 8.dp).testTag("paywall.web.link"),
            style = MaterialTheme.typography.bodySmall,
        )
        copyLink()
    }
}

@Composable
private fun StoreManagedPane(manageUrl: String?, isTv: Boolean, context: Context) {
    // A non-null manageUrl selects one store message and null selects the other; the URL itself is
    // never shown.
    Text(
        text = if (manageUrl != null) {
            stringResource(R.string.paywall_store_managed_google)
        } else {
            stringResource(R.string.paywall_store_managed_apple)
        },
        modifier = Modifier.padding(top = 8.dp).testTag("paywall.web.storeManaged"),
    )
    // The manage button needs both a URL and a phone; on TV, or without a URL, only the message is
    // shown.
    if (manageUrl != null && !isTv) {
        PaneButton(
            isTv = isTv,
            tag = "paywall.manageInPlay",
            onClick = remember(context, manageUrl) { { context.openLink(manageUrl) } },
            focus = false,
        ) { Text(stringResource(R.string.paywall_manage_in_play)) }
    }
}

/** Opens [url] with a VIEW intent; does nothing when no activity handles it. */
private fun Context.openLink(url: String) {
    // startActivity throws ActivityNotFoundException when no app resolves the VIEW intent; the
    // catch turns that into a silent no-op.
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: ActivityNotFoundException) {
        // Nothing can open the link; the surface stays as it is.
    }
}

/** Walks the [ContextWrapper] chain up to the hosting [Activity], if any. */
internal fun Context.findHostActivity(): Activity? {
    // An Activity is itself a ContextWrapper, so it is checked inside the loop. The walk ends,
    // returning null, at the first base context that is not a wrapper. For example, a
    // ContextThemeWrapper over an Activity returns that Activity on the second pass.
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * The pane's action button: on TV a focus-aware text button that requests
 * focus on entry when [focus] is set; on phones a [TextButton] when
 * [textButton] is set, otherwise a filled [Button].
 */
@Composable
private fun PaneButton(
    isTv: Boolean,
    tag: String,
    onClick: () -> Unit,
    focus: Boolean = false,
    textButton: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Each button instance remembers its own requester, so buttons in different branches never
    // share one.
    val focusRequester = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once each time this button enters composition, after the
    // focusRequester modifier below is attached. A state change that brings in a new focused
    // button therefore moves focus to it.
    if (isTv && focus) LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Every button gets 12dp top spacing, a 48dp minimum height and its test tag; only a focused
    // TV button also gets the requester.
    val mod = Modifier
        .padding(top = 12.dp)
        .sizeIn(minHeight = 48.dp)
        .testTag(tag)
        .let { if (isTv && focus) it.focusRequester(focusRequester) else it }
    when {
        // On TV the textButton flag is ignored: every button uses TvFocusTextButton, and focus
        // alone sets the difference.
        isTv -> TvFocusTextButton(onClick = onClick, modifier = mod, content = content)
        textButton -> TextButton(onClick = onClick, modifier = mod, content = content)
        else -> Button(onClick = onClick, modifier = mod, content = content)
    }
}
