/*
 * Supplies the localized labels for the server-load dropdown, each read through an L10n string
 * lookup.
 */
package com.seldafen.app.locations

import com.seldafen.app.R
import com.seldafen.app.l10n.L10n

/** Server-load expand affordance copy (`locations_server_load_*`). */
internal object ServerLoadCopy {
    /**
     * Each getter calls L10n.str on every read instead of caching, so the text is looked up anew
     * each time.
     */
    val TOGGLE get() = L10n.str(R.string.locations_server_load_toggle)
    val CPU get() = L10n.str(R.string.locations_server_load_cpu)
    val NETWORK get() = L10n.str(R.string.locations_server_load_network)
    val CONNECTIONS get() = L10n.str(R.string.locations_server_load_connections)
    val FOOTER get() = L10n.str(R.string.locations_server_load_footer)
}
