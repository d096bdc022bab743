/*
 * Shows a lazy list of HealthEntry values as bulleted detail lines, with text from
 * ReasonCopy.detail built from the entry's code and the snapshot's entitled flag.
 */
package com.seldafen.app.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.core.state.HealthEntry

class HealthEntryItem(
    private val items: List<HealthEntry>,
    private val snapshotState: State<AppSnapshot>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val entry = items[index]

        // Reading snapshotState.value inside the composable makes the line recompose when the
        // snapshot changes.
        DetailLine("•", ReasonCopy.detail(entry.code, snapshotState.value.entitled))
    }
}
