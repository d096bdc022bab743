/*
 * Wraps a screen's content in a Material 3 Scaffold whose top app bar shows the title, a
 * back-arrow button that calls onUp, and any caller-supplied actions. The content lambda receives
 * the Scaffold's padding and should apply it so nothing draws under the bar.
 */
package com.seldafen.app.design

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

/**
 * Standard sub-screen chrome: an up button that reports through [onUp], an optional
 * action slot, and a scaffold around the screen's content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FvpnTopBar(
    title: String,
    onUp: () -> Unit,
    modifier: Modifier = Modifier,
    actions: @Composable RowScope.() -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // The caller's modifier goes on the Scaffold, so it sizes the whole screen, bar included.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(
                        onClick = onUp,
                        modifier = Modifier.testTag("topbar.up"),
                    ) {
                        // The "topbar.up" test tag lets UI tests find the button, and "Up" is the
                        // label accessibility services read.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Up",
                        )
                    }
                },
                actions = actions,
            )
        },
        content = content,
    )
}
