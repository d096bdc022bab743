/*
 * Draws the pending-invite row at a given index as an InviteRow, whose cancel action calls
 * onCancelInvite.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class InviteContent(
  private val items: List<PendingInvite>,
  private val onCancelInvite: (PendingInvite) -> Unit,
): @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // An index outside items throws here.
    val p = items[index]
    InviteRow(invite = p, onCancel = onCancelInvite)
  }
}
