package com.seldafen.app.registry

/**
 * Whether the `/me` read is [due] now and whether the held belief has [lapsed].
 */
data class MeReadDue(val due: Boolean, val lapsed: Boolean)
