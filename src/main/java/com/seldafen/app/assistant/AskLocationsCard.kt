/*
 * Renders an assistant card that lists locations from a block, each matched by id against a
 * catalog loaded once asynchronously. Matched items become tappable rows whose enabled state,
 * labels and tap action depend on the viewer's tier and the live flag. Two plain helpers turn a
 * country code into a flag and a status into a copy key.
 */
package com.seldafen.app.assistant

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.seldafen.tunnel.identity.CatalogLocation
import com.seldafen.tunnel.identity.LocationCatalog

import java.util.Locale

/**
 * Only these statuses produce a status line; any other value gets no status text.
 */
val KNOWN_LOCATION_STATUSES: Set<String> = setOf("live", "degraded", "draining", "busy", "down")

/** Maps a two-letter country code onto regional indicator symbols; anything else yields "". */
fun flagEmoji(country: String): String {
    // Worked example: "de" becomes 'D' (68 + 127397 = U+1F1E9) and 'E' (U+1F1EA), the
    // regional-indicator pair for that code.
    if (country.length != 2) return ""
    return country.uppercase(Locale.ROOT)
        .map { String(Character.toChars(it.code + 127397)) }
        .joinToString("")
}

/** Copy key for a location's status, or null when locked or the status is unknown. */
fun locationStatusKey(locked: Boolean, status: String): String? =
    if (!locked && status in KNOWN_LOCATION_STATUSES) "ask.location.status.$status" else null

/** Lists the block's locations resolved against the catalog; locked ones open the plan flow. */
@Composable
fun AskLocationsCard(block: AskBlock.Locations, env: AskCardEnv) {
    // The catalog stays null until the effect finishes, so the first frames always show the
    // fallback line.
    val keys = rememberAskKeyText()
    var catalog by remember { mutableStateOf<LocationCatalog?>(null) }
    // The Unit key runs the load once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { catalog = env.locationCatalog() }
    // Items with no catalog match are dropped, block order is kept, and the first location with a
    // matching id wins.
    val resolved = block.items.mapNotNull { item ->
        catalog?.locations?.find { it.id == item.catalogId }?.let { item to it }
    }
    if (resolved.isEmpty()) {
        // No item resolved against the catalog: show the fallback line instead.
        Text(block.fallback, style = MaterialTheme.typography.bodyMedium)
        return
    }
    CardShell {
        resolved.forEach { (item, loc) -> LocationRow(item, loc, env, keys) }
    }
}

/**
 * Draws one location row: a flag, a name line, optional status and lock lines, and a trailing
 * mark.
 */
@Composable
private fun LocationRow(
    item: AskLocationItem,
    loc: CatalogLocation,
    env: AskCardEnv,
    keys: AskKeyText,
) {
    // A location is locked when its minimum tier is above the viewer's tier.
    val locked = loc.minTier > env.tier
    val statusText = locationStatusKey(locked, item.status)?.let { keys.text(it) }
    val isCurrent = env.currentLocationId == loc.id
    // The tier name falls back to the raw wire value when no copy exists for it.
    val lockedLabel = if (locked) {
        keys.text(
            "ask.location.locked",
            mapOf("tier" to (keys.text("ask.status.tier.${loc.minTier.wireValue}") ?: loc.minTier.wireValue)),
        )
    } else null
    // Nothing is tappable unless env.live; locked rows stay tappable so they can open the plan
    // flow, but unlocked rows respond only while their status is exactly "live".
    val enabled = env.live && (locked || item.status == "live")
    // The whole row is one merged, tappable control.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled, role = Role.Button) {
                // A locked row hands off to the plan flow with no preset arguments instead of
                // switching location.
                if (locked) env.onPlanContinue(null, null) else env.onPickLocation(loc.id)
            }
            .padding(vertical = 4.dp)
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(flagEmoji(loc.country), style = MaterialTheme.typography.titleLarge)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With an empty city, the location id is shown in its place.
            Text(
                (loc.city.ifEmpty { loc.id }) + " · " + loc.countryName,
                style = MaterialTheme.typography.bodyMedium,
            )
            statusText?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            lockedLabel?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Trailing mark: the current location, or a lock warning.
        if (isCurrent) {
            // The current-location check wins, so a current row that is also locked shows no
            // warning.
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = keys.text("ask.location.current"),
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        } else if (locked) {
            // The warning has no description because the locked label already states the lock.
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.tertiary,
            )
        }
    }
}
