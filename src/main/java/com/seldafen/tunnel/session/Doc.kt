/*
 * Declares Doc as a closed set of exactly three constants.
 */
package com.seldafen.tunnel.session

internal enum class Doc { RACE, VIA_TRANSIT, CARRIER }
