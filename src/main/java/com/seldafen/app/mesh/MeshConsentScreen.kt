/*
 * Shows the mesh-sharing consent as a full-screen column: a scrolling list holding a title and
 * five bullet strings fills the space above a bottom row with two buttons. The screen keeps no
 * state of its own. The caller decides what "not now" and "understand" do through the two
 * callbacks. Test tags on the root and on each button let UI tests find them.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R

/**
 * Consent screen for mesh sharing: a header, a list of bullet points and
 * two actions ("not now" and "I understand").
 */
@Composable
fun MeshConsentScreen(
    onUnderstand: () -> Unit,
    onNotNow: () -> Unit,
) {
    // The strings are resolved once here so the lazy list can index them by position. Adding a
    // point means adding its string resource and an entry here.
    val bullets = listOf(
        stringResource(R.string.mesh_consent_point1),
        stringResource(R.string.mesh_consent_point2),
        stringResource(R.string.mesh_consent_point3),
        stringResource(R.string.mesh_consent_point4),
        stringResource(R.string.mesh_consent_point5),
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("mesh.consent"),
    ) {
        // weight(1f) gives the list all the height left after the button row, so long text scrolls
        // while the buttons stay visible at the bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .padding(20.dp),
        ) {
            item {
                Text(text = stringResource(R.string.mesh_consent_title))
            }
            // The item count follows the list size. Each entry gets a bullet prefix and 12dp of
            // space below it.
            items(bullets.size) { idx ->
                val bullet = bullets[idx]
                Text(
                    text = "•  $bullet",
                    modifier = Modifier.padding(bottom = 12.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Arrangement.End pushes both buttons to the right edge, with "not now" placed before
        // "understand".
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = onNotNow,
                modifier = Modifier.testTag("mesh.consent.notNow"),
            ) {
                Text(text = stringResource(R.string.mesh_consent_notNow))
            }
            // The start padding on an empty Spacer works as an 8dp horizontal gap between the two
            // buttons.
            Spacer(modifier = Modifier.padding(start = 8.dp))
            Button(
                onClick = onUnderstand,
                modifier = Modifier.testTag("mesh.consent.understand"),
            ) {
                Text(text = stringResource(R.string.mesh_consent_understand))
            }
        }
    }
}
