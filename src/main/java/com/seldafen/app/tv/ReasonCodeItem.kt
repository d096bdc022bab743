/*
 * Draws one bulleted detail line per ReasonCode in a lazy list, with text from ReasonCopy.detail
 * for that code and the snapshot's entitled flag.
 */
package com.seldafen.app.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.shell.AppSnapshot
import com.seldafen.core.wire.ReasonCode

class ReasonCodeItem(
    private val items: List<ReasonCode>,
    private val snapshotState: State<AppSnapshot>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // An index outside items throws, so the list's item count must match items.size.
        val code = items[index]

        DetailLine("•", ReasonCopy.detail(code, snapshotState.value.entitled))
    }
}
