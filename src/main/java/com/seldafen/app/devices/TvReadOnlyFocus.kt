package com.seldafen.app.devices

import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Lets the TV remote land on a row that has no action: the row takes focus, so the list scrolls
 * to it, and shows an outline while focused. Nothing happens on select.
 */
fun Modifier.tvReadOnlyFocus(): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    val outline = if (focused) MaterialTheme.colorScheme.primary else Color.Transparent
    this
        .onFocusChanged { focused = it.isFocused }
        .border(2.dp, outline, MaterialTheme.shapes.small)
        .focusable()
}
