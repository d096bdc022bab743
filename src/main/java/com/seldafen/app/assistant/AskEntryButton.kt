package com.seldafen.app.assistant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Pure gate: the entry shows for a non-TV app whenever the current route is one of the tab routes,
 * not only on Connect.
 */
fun showAskEntry(route: String?, isTv: Boolean, tabRoutes: Set<String>): Boolean {
    // TV builds never show the entry, whatever the route.
    if (isTv) return false
    // A null route hides the entry, and a route must match a tab route string exactly to show it.
    return route != null && route in tabRoutes
}

/** Whole-width row so the entry aligns to the end at every size, below the status bar. */
@Composable
fun AskEntryBar(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        // The test tag is how UI tests locate the entry; renaming it breaks those lookups.
        IconButton(
            onClick = onClick,
            modifier = Modifier.testTag("shell.askEntry"),
        ) {
            Icon(
                imageVector = Icons.Filled.Forum,
                contentDescription = null,
            )
        }
    }
}
