/*
 * Shows each string from items as an unchanged bulleted detail line; the index must lie within the
 * list.
 */
package com.seldafen.app.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class StringItem(
    private val items: List<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val s = items[index]

        DetailLine("•", s)
    }
}
