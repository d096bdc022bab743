package com.seldafen.app.tv

/**
 * The TV app's navigation-graph routes, named in one place.
 */
internal object TvRoute {
    /**
     * Route strings must stay unique, and the ones under a tab share its dotted prefix, e.g.
     * "tv.account.settings".
     */
    const val CONNECT = "tv.connect"

    /** The "Connection details" screen. */
    const val CONNECT_DETAIL = "tv.connect.detail"

    /**
     * The Locations screen route.
     */
    const val LOCATIONS = "tv.locations"

    /** "Report problem". */
    const val REPORT_PROBLEM = "tv.report"

    /**
     * The account stack: the Account tab and the flows reachable from it.
     */
    const val ACCOUNT = "tv.account"

    /** Settings screen. */
    const val SETTINGS = "tv.account.settings"

    /**
     * The device-management nested graph and its roster screen.
     */
    const val DEVICES_GRAPH = "tv.account.devicesGraph"
    /**
     * Must differ from DEVICES_GRAPH, because the nested graph and its roster screen each need
     * their own route.
     */
    const val DEVICES = "tv.account.devices"

    /** This device's entry in the device list. */
    const val DEVICE_THIS = "tv.account.devices.this"

    /** Paywall screen. */
    const val PAYWALL = "tv.account.paywall"

    /** The TV device-pairing screen. */
    const val PAIRING = "tv.account.pairing"

    /** The delete-account screen. */
    const val DELETE_ACCOUNT = "tv.account.delete"
}
