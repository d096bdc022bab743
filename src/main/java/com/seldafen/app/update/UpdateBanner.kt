package com.seldafen.app.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect

import com.seldafen.app.R
import com.seldafen.app.assistant.openCustomTab
import com.seldafen.app.edition.Edition

/**
 * Update banner, shown only in the direct-download edition.
 *
 * Renders nothing when the edition is not direct or when there is no pending
 * update version.
 */
@Composable
fun UpdateBannerHost() {
    // Returns before any remember or effect runs, so other editions never create state or query
    // UpdateNotice.
    if (!Edition.isDirect) return

    val context = LocalContext.current
    // The version offered in the banner; null hides the banner.
    var pendingVersion by remember { mutableStateOf<String?>(null) }
    // Bumped on every resume; used as the LaunchedEffect key so the pending
    // update is re-checked each time the screen resumes.
    var resumeTick by remember { mutableStateOf(0) }
    // The Unit key registers this once, and it fires on every resume.
    LifecycleResumeEffect(Unit) {
        resumeTick += 1
        // The resume effect must end with this call. There is nothing to undo on pause, so it is
        // empty.
        onPauseOrDispose { }
    }
    // Restarts whenever resumeTick changes, which cancels any check still running, so only the
    // newest result is stored. The first composition checks with tick 0, and the first resume
    // bumps the tick to 1 and checks again.
    LaunchedEffect(resumeTick) { pendingVersion = UpdateNotice.pending(context) }

    // Stops rendering while no version is pending. Otherwise version is a non-null copy, and the
    // dismiss handler uses it.
    val version = pendingVersion ?: return
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("update.banner")
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = stringResource(R.string.update_available_title),
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = stringResource(R.string.update_available_body, version),
                style = MaterialTheme.typography.bodyMedium
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Dismisses the banner for this version only.
                TextButton(
                    onClick = {
                        UpdateNotice.dismiss(context, version)
                        pendingVersion = null
                    },
                    modifier = Modifier
                        .sizeIn(minHeight = 48.dp)
                        .testTag("update.dismiss")
                ) {
                    Text(text = stringResource(R.string.update_available_dismiss))
                }
                // Opens the edition's download page in a custom tab.
                Button(
                    onClick = { openCustomTab(context, Edition.downloadPageUrl()) },
                    modifier = Modifier
                        .sizeIn(minHeight = 48.dp)
                        .testTag("update.download")
                ) {
                    Text(text = stringResource(R.string.update_available_action))
                }
            }
        }
    }
}
