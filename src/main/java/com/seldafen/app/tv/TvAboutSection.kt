/*
 * Shows the About heading and, below it in a dimmer colour, the installed version name read from
 * the package manager. The column carries a test tag so that UI tests can find the section.
 */
package com.seldafen.app.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

/** The account screen's About section: its title and the installed app version. */
@Composable
internal fun TvAboutSection() {
    // remember is keyed on this context, so the package lookup runs again only when the context
    // changes, not on every recomposition.
    val context = LocalContext.current
    // A failed lookup or a null versionName shows "unknown".
    val version = remember(context) {
        // Flags 0 asks only for basic package info, which is enough to read this app's own
        // versionName.
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: "unknown"
    }
    Column(modifier = Modifier.testTag("tv.account.about")) {
        Text(text = stringResource(R.string.tv_account_about_title), style = MaterialTheme.typography.titleMedium)
        Text(
            text = version,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
