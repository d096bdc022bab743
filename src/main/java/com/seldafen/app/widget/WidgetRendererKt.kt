package com.seldafen.app.widget

/**
 * Boolean extra on the widget's location-chip intent to [com.seldafen.app.MainActivity]:
 * when set, the app opens onto the locations picker.
 */
const val EXTRA_OPEN_LOCATIONS: String = "com.seldafen.app.widget.extra.OPEN_LOCATIONS"
