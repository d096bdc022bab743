package com.seldafen.app.devices

/** The transport that carries the current default network, or [NONE]. */
enum class NetworkKind { WIFI, CELLULAR, ETHERNET, OTHER, NONE }
