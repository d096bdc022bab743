package com.seldafen.app.shell

import java.net.URLEncoder

/**
 * Every top-level route: the headline tabs, the full-screen routes ([CONNECT],
 * [PAYWALL], [ACCOUNT], [ASK], [REPORT_PROBLEM], [SETTINGS]) and the routes of the
 * nested [DEVICES_GRAPH]. [ASK] carries an `entry` query arg and an optional `draft`.
 * [MESH_SHARE] and [MESH_DEVICE] carry a member id, [MESH_ACCEPT] an optional link
 * secret, [DEVICE_OTHER] a device hash.
 */
internal object Route {
    /**
     * Each value is a route string; the builders below repeat the literal prefixes rather than
     * reading these constants, so a renamed route needs its builder changed too.
     */
    public const val CONNECT: String = "connect"
    public const val LOCATIONS: String = "locations"
    public const val DEVICES: String = "devices"
    public const val HEALTH: String = "health"
    public const val SETTINGS: String = "settings"
    public const val PAYWALL: String = "paywall"
    public const val ACCOUNT: String = "account"
    /**
     * ask() builds from this constant, so a new value carries over to the built route.
     */
    public const val ASK: String = "ask"
    public const val REPORT_PROBLEM: String = "report_problem"

    /** The nested devices graph. */
    public const val DEVICES_GRAPH: String = "devicesGraph"

    // --- Mesh sub-routes (nested devicesGraph) ---
    /** Sharing root. */
    public const val MESH_SHARING: String = "mesh/sharing"

    /** Invite generator; carries the inviting member id. */
    public const val MESH_SHARE: String = "mesh/share/{memberId}"

    /** Builds the invite route for the given [memberId]. */
    public fun meshShare(memberId: String): String = "mesh/share/$memberId"

    /** Acceptance confirmation; carries the optional link secret as a query arg. */
    public const val MESH_ACCEPT: String = "mesh/accept?secret={secret}"

    /** Per-member configuration; carries the member id. */
    public const val MESH_DEVICE: String = "mesh/device/{memberId}"

    /** Builds the per-member configuration route for the given [memberId]. */
    public fun meshDevice(memberId: String): String = "mesh/device/$memberId"

    /** Builds an accept route for the given optional link [secret]. */
    public fun meshAccept(secret: String?): String =
        if (secret != null) "mesh/accept?secret=$secret" else "mesh/accept"

    /**
     * Builds the Ask-Forest route for the given [entry]; an optional [draft] is
     * URL-encoded into the `draft` query arg (it can contain spaces/punctuation).
     */
    public fun ask(
        entry: String,
        draft: String? = null,
    ): String {
        // Unlike draft, entry is placed as given, so it is expected to be a plain token such as
        // "home".
        val base = "$ASK?entry=$entry"
        // Without a draft the route is just the entry, e.g. ask("home") gives "ask?entry=home".
        if (draft == null) return base
        // URLEncoder applies form encoding: spaces become "+", and "?" and "&" are escaped so they
        // cannot end the query arg early.
        val encoded = URLEncoder.encode(draft, "UTF-8")
        // Example: ask("home", "a b?") gives "ask?entry=home&draft=a+b%3F".
        return "$base&draft=$encoded"
    }

    // --- Devices sub-routes (nested devicesGraph) ---
    /** This-device management sheet. */
    public const val DEVICE_THIS: String = "devices/this"

    /** Other-device management sheet; carries the device hash. */
    public const val DEVICE_OTHER: String = "devices/other/{hash}"

    /** Builds the other-device route for the given [hash]. */
    public fun deviceOther(hash: String): String = "devices/other/$hash"
}
