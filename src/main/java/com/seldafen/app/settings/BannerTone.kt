package com.seldafen.app.settings

// Visual tones for settings banners.
internal enum class BannerTone { NEUTRAL, ACCENT, WARNING, SEVERE }
