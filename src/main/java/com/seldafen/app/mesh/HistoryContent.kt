/*
 * Draws the history row at a given index as a HistoryRow, passing on the share-again callback.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class HistoryContent(
  private val items: List<Grant>,
  private val onShareAgain: (Grant) -> Unit,
): @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The index must lie within items, or this lookup throws.
    val grant = items[index]
    HistoryRow(grant = grant, onShareAgain = onShareAgain)
  }
}
