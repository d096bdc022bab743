package com.seldafen.app.mesh

// Maps a list index to the key of the item at that index.
class HistoryKey<T>(
  private val key: (T) -> Any?,
  private val items: List<T>,
): Function1<Int, Any?> {
  /**
   * An index outside items throws IndexOutOfBoundsException, as List.get does.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
