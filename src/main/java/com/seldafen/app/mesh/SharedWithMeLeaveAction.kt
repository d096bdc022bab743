package com.seldafen.app.mesh

// Leaves the given grant when invoked.
internal class SharedWithMeLeaveAction(
  private val onLeave: (Grant) -> Unit,
  private val g: Grant,
): Function0<Unit> {
  /**
   * Each call invokes onLeave again with the same captured grant.
   */
  override fun invoke() {
    onLeave(g)
  }
}
