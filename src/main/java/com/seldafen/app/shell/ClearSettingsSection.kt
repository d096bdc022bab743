/*
 * Sets the given Compose state to null; calling it again changes nothing.
 */
package com.seldafen.app.shell

import androidx.compose.runtime.MutableState

internal suspend fun clearSettingsSection(state: MutableState<String?>) {
    state.value = null
}
