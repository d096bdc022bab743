package com.seldafen.app.mesh

// Default item key for the pending invites list: no key.
object InviteKeyDefault: Function1<Any, Nothing?> {
  /**
   * Returns null for any argument, so no pending invite gets a key.
   */
  override fun invoke(invite: Any): Nothing? = null
}
