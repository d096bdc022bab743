/*
 * Draws the shared-grants row at a given index as an IShareRow, passing on the remove-access and
 * approve callbacks.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class IShareRowContent(
  private val items: List<Grant>,
  private val onRemoveAccess: (Grant) -> Unit,
  private val onApprove: (Grant) -> Unit,
): @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // An index outside items throws here.
    val m = items[index]
    IShareRow(grant = m, onRemoveAccess = onRemoveAccess, onApprove = onApprove)
  }
}
