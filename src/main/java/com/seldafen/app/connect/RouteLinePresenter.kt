package com.seldafen.app.connect

import com.seldafen.app.R
import com.seldafen.app.locations.countryFlag
import com.seldafen.core.wire.RouteLine

/**
 * Presentation helpers for the route line. One ordered list of stops (`via` + the exit)
 * drives the chip text (with flags) and the spoken form.
 */
object RouteLinePresenter {

    /**
     * Ordered stops (`via` then the exit). Empty when there is no route, no exit, or fewer
     * than two stops in total. `via` is carried in the order given.
     */
    fun stops(route: RouteLine?, exit: RouteStop?): List<RouteStop> {
        if (route == null || exit == null) return emptyList()
        // Only `cc` and `city` are copied from each `via` entry, and the exit is appended last, so
        // it is always the final stop.
        val stops = route.via.map { RouteStop(cc = it.cc, city = it.city) } + exit
        // Since the exit is always one stop, this only empties a route with no `via` entries. One
        // relay plus the exit gives 2 stops and is kept.
        return if (stops.size < 2) emptyList() else stops
    }

    /**
     * Maps a broker reason code to its plain-language string (`null` for absent/unknown codes).
     * `setting` shares one code between the two- and three-VPN shapes; [viaBoxes] picks the wording.
     */
    fun reasonRes(code: String?, viaBoxes: Int): Int? = when (code) {
        "route.relay.fallback" -> R.string.connect_route_reason_fallback
        "route.relay.network" -> R.string.connect_route_reason_network
        "route.relay.market" -> R.string.connect_route_reason_market
        "route.relay.setting" ->
            if (viaBoxes >= 2) R.string.connect_route_reason_setting_three
            else R.string.connect_route_reason_setting_two
        null -> null
        else -> null
    }

    /** One stop as a chip label: its [countryFlag] before the city. A stop without a country
     *  code shows the bare city. */
    private fun textLabel(s: RouteStop): String =
        if (s.cc.isEmpty()) s.city else "${s.cc.countryFlag} ${s.city}"

    /** The full chain, joined by `" → "`. */
    fun text(stops: List<RouteStop>): String = stops.joinToString(separator = " → ") {
        // An empty list joins to an empty string.
        textLabel(it)
    }

    /** The spoken form: stop cities joined in chain order by `", "` (no flag glyphs). */
    fun spoken(stops: List<RouteStop>): String = stops.joinToString(separator = ", ") { it.city }
}
