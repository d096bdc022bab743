@file:JvmName("SmartKt")

package com.seldafen.app.locations

import com.seldafen.app.R
import com.seldafen.app.l10n.L10n
import com.seldafen.app.shell.SelectedLocation
import com.seldafen.core.wire.Tier
import com.seldafen.tunnel.identity.CatalogLocation

/** The synthetic Smart Location sentinel id. */
internal const val SMART_LOCATION_ID = "smart"

/**
 * A synthetic catalog row for the Smart Location: flagged by its id, with empty names,
 * and [Tier.FREE] so the lock gate never fires.
 */
internal val SMART_LOCATION: CatalogLocation =
    CatalogLocation(
        SMART_LOCATION_ID, "", "", "", "", "", "",
        Tier.FREE, "live", 1, emptyList(), null, null,
    )

/** The row is the synthetic Smart Location, detected by the sentinel `id`. */
internal val CatalogLocation.isSmart: Boolean
    get() = id == SMART_LOCATION_ID

/** Localized Smart Location title, resolved on each access. */
internal val smartLocationTitle: String
    get() = L10n.str(R.string.locations_smart_title)

/** Localized Smart Location detail. */
internal val smartLocationDetail: String
    get() = L10n.str(R.string.locations_smart_detail)

/** The Smart Location as a [SelectedLocation] with the localized title. */
internal fun smartSelectedLocation(): SelectedLocation =
    SelectedLocation(id = SMART_LOCATION_ID, displayName = smartLocationTitle)
