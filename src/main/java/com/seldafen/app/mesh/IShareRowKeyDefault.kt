package com.seldafen.app.mesh

// Default item key for the shared grants list: no key.
object IShareRowKeyDefault: Function1<Any, Nothing?> {
  /**
   * Returns null for any argument, so no shared grant gets a key.
   */
  override fun invoke(grant: Any): Nothing? = null
}
