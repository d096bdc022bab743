package com.seldafen.app.mesh

// Maps a list index to the content type of the item at that index.
class IShareRowContentType<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>,
): Function1<Int, Any?> {
  /**
   * An index outside items throws; a null content type passes through.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
