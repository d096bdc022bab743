/*
 * Builds the onboarding screen that explains data use, as a scrollable body above an accept button
 * that stays fixed at the bottom. The outer column gives the body all leftover height through a
 * weight, so the action column always keeps its own space. Each explanation entry is drawn by
 * DataUsePoint from a title and body string resource id. One FocusRequester is created, attached
 * to the accept button and asked for focus once, and the scroll state decides whether a divider
 * separates the body from the button.
 */
package com.seldafen.app.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.seldafen.app.R
import com.seldafen.app.design.Owl
import com.seldafen.app.design.OwlExpression
import com.seldafen.app.edition.EditionCopy
import com.seldafen.app.tv.openUrl

/**
 * Onboarding screen that explains what data the app sends, with a single accept action.
 * The accept button receives focus when the screen is first shown.
 */
@Composable
fun DataUseScreen(onAccept: () -> Unit) {
    // Read here during composition because the privacy-link click lambda runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // remember keeps one requester across recompositions; the same instance is attached to the
    // accept button below, so the focus request has a target.
    val acceptFocus = remember { FocusRequester() }

    // Keyed on Unit, so it runs once when the screen enters composition, not on every
    // recomposition, and it runs after the button's focus modifier is attached.
    LaunchedEffect(Unit) { acceptFocus.requestFocus() }

    val scroll = rememberScrollState()
    // Tag lets UI tests find the whole screen.
    Column(Modifier.fillMaxSize().testTag("onboarding.dataUse")) {
        // Scrollable body — the explanation can run taller than the screen.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(scroll)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Owl(
                expression = OwlExpression.Normal,
                modifier = Modifier
                    .size(56.dp)
                    .align(Alignment.CenterHorizontally),
            )
            // The heading semantic lets screen-reader users jump straight to the title.
            Text(
                text = stringResource(R.string.onboarding_data_use_title),
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                text = stringResource(R.string.onboarding_data_use_intro),
                style = MaterialTheme.typography.bodyLarge,
            )

            DataUsePoint(
                titleRes = R.string.onboarding_data_use_point_routing_title,
                bodyRes = R.string.onboarding_data_use_point_routing_body,
            )
            DataUsePoint(
                titleRes = R.string.onboarding_data_use_point_device_title,
                bodyRes = R.string.onboarding_data_use_point_device_body,
            )
            DataUsePoint(
                titleRes = R.string.onboarding_data_use_point_bytes_title,
                bodyRes = R.string.onboarding_data_use_point_bytes_body,
            )
            DataUsePoint(
                titleRes = R.string.onboarding_data_use_point_linkage_title,
                bodyRes = R.string.onboarding_data_use_point_linkage_body,
            )
            // Unlike the other entries, these ids come from EditionCopy calls; they go straight
            // into stringResource, so they must be string resource ids.
            DataUsePoint(
                titleRes = EditionCopy.onboardingBillingTitle(),
                bodyRes = EditionCopy.onboardingBillingBody(),
            )

            // Opens the privacy page through openUrl using the context captured above.
            TextButton(onClick = {
                openUrl(context, "https://vpn-app.example/legal/privacy")
            }) {
                Text(stringResource(R.string.onboarding_data_use_privacy_link))
            }
        }

        // canScrollForward is true while content remains below the visible part of the body.
        // Reading it here recomposes the screen as scrolling changes it, so the divider shows only
        // while text is cut off and goes away at the bottom.
        if (scroll.canScrollForward) HorizontalDivider()

        // Pinned primary action.
        Column(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(24.dp),
        ) {
            // The enclosing column's navigation-bar and IME padding keep this button above the
            // system bar and keyboard. onAccept is called on every click, and the 48dp minimum
            // height keeps the touch target usable.
            Button(
                onClick = onAccept,
                modifier = Modifier
                    .fillMaxWidth()
                    .sizeIn(minHeight = 48.dp)
                    .focusRequester(acceptFocus)
                    .testTag("onboarding.acceptDataUse"),
            ) { Text(stringResource(R.string.onboarding_data_use_accept)) }
        }
    }
}

/**
 * Draws one explanation entry as a bold title above a smaller body text, looking up both strings
 * from the given resource ids.
 */
@Composable
private fun DataUsePoint(
    titleRes: Int,
    bodyRes: Int,
) {
    // The 4dp gap groups title and body, which is tighter than the 20dp gap between entries.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = stringResource(titleRes),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(bodyRes),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
