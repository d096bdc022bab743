/*
 * Gate outcomes in order: data-use disclosure, OS VPN consent, then proceed.
 */
package com.seldafen.app.connect

internal enum class ConnectGateStep { DATA_USE, VPN_CONSENT, PROCEED }
