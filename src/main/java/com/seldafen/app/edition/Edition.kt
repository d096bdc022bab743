package com.seldafen.app.edition

import android.content.Context
import com.seldafen.app.l10n.AppLanguage
import java.io.IOException
import java.io.InputStream

/**
 * Edition configuration. Billing-dependent surfaces vary by distribution.
 */
object Edition {
    private const val PARTNER_ASSET = "fvpn/partner"
    /**
     * Bytes, not characters: longer content is cut at 64 bytes before trimming.
     */
    private const val PARTNER_MAX = 64

    /** Partner slug read from assets (direct edition only). */
    var partner: String? = null
        private set

    /** Active store label for data-use / cancel-subscription copy. */
    fun store(): String = if (isDirect) "none" else "play"

    /** Whether this build is distributed directly rather than through the store. */
    val isDirect: Boolean
        get() = true

    /** Reads the partner asset into [partner]. */
    fun init(context: Context) {
        // Replaces any earlier value, including one set for tests; a missing or unreadable asset
        // leaves null.
        partner = readPartner(isDirect) { context.assets.open(PARTNER_ASSET) }
    }

    /** Test seam. */
    internal fun setPartnerForTest(value: String?) {
        partner = value
    }

    /**
     * Per-partner download page, or the locale-specific default page when no
     * partner is set.
     */
    fun downloadPageUrl(): String =
        partner?.let { "https://downloads.example/apk/$it" }
            ?: ("https://downloads.example/" + AppLanguage.uiLocale() + "/download/android/apk/")

    /** Read and normalise the partner asset; trimmed, 64-byte cap, null when not direct or absent/empty. */
    internal fun readPartner(direct: Boolean, open: () -> InputStream): String? {
        if (!direct) return null
        return try {
            open().use { input ->
                val buf = readUpTo(input, PARTNER_MAX)
                // Whitespace-only content becomes null, so downloadPageUrl falls back to the
                // locale default page.
                String(buf).trim().ifEmpty { null }
            }
        } catch (e: IOException) {
            // A missing asset surfaces as an IOException; other exceptions propagate.
            null
        }
    }

    private fun readUpTo(input: InputStream, max: Int): ByteArray {
        val buf = ByteArray(max)
        var len = 0
        while (len < max) {
            // One read may return fewer bytes than asked, so keep reading until max bytes or end
            // of stream (-1).
            val n = input.read(buf, len, max - len)
            if (n < 0) break
            len += n
        }
        return buf.copyOf(len)
    }
}
