package com.seldafen.app.assistant

/** One coarse Markdown block. A sealed family, so a consumer that `when`-matches the kinds
 *  needs no `else`. */
internal sealed interface MdBlock {
    data class BulletItem(val text: String) : MdBlock
    /**
     * The marker is stored apart from the text, so the two can be shown separately.
     */
    data class OrderedItem(val marker: String, val text: String) : MdBlock
    data class Paragraph(val text: String) : MdBlock
}
