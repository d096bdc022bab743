package com.seldafen.app.settings

// Visual tones for settings banners.
private enum class BannerTone { NEUTRAL, ACCENT, WARNING, SEVERE }
