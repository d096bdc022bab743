package com.seldafen.app.settings

/** Settings navigation: the root screen plus two sub-screens. */
enum class SubScreen { ROOT, DNS, SPLIT_TUNNEL }
