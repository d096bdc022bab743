package com.seldafen.tunnel.net

/**
 * The answer to a catalog fetch: either a fresh signed document, or word that the copy already
 * held is unchanged.
 */
sealed interface CatalogAnswer {

    val source: String

    data class Unchanged(override val source: String) : CatalogAnswer

    /**
     * A plain class rather than a data class, so equality compares the arrays by identity, not
     * content.
     */
    class Fresh(
        // The signed document and its signature, as raw bytes.
        val doc: ByteArray,
        val sig: ByteArray,
        val generatedAt: Long,
        override val source: String,
    ) : CatalogAnswer {

        /**
         * Prints only byte counts, keeping document and signature bytes out of logs.
         */
        override fun toString(): String = "Fresh(doc=${doc.size}B, sig=${sig.size}B, generatedAt=$generatedAt, source=$source)"
    }
}
