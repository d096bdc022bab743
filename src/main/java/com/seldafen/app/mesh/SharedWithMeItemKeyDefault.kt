package com.seldafen.app.mesh

// Default item key for the shared-with-me list: no key.
object SharedWithMeItemKeyDefault: Function1<Any, Nothing?> {
  /**
   * Returns null for any argument, so no shared-with-me item gets a key.
   */
  override fun invoke(grant: Any): Nothing? = null
}
