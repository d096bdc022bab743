package com.seldafen.app.assistant

import com.seldafen.app.shell.SelectedLocation
import com.seldafen.tunnel.identity.CatalogLocation

/** Wait budgets in milliseconds. */
private const val CONNECT_WAIT_MS = 30_000L
/**
 * 15 s, half of the 30 s connect budget.
 */
private const val PICK_WAIT_MS = 15_000L
/**
 * Store listing link; the id query parameter selects which app package it opens.
 */
private const val PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.seldafen.android"

/** Help-center slugs that stay a web hand-off rather than an in-app screen. */
val WEB_ONLY_HELP_SLUGS: Set<String> = setOf("pricing", "pricing-web", "lost-number")

/** Maps a catalog location to a selection, labelled by its city or, if that is empty, its id. */
internal fun CatalogLocation.toSelectedLocation(): SelectedLocation =
    SelectedLocation(id, city.ifEmpty { id })
