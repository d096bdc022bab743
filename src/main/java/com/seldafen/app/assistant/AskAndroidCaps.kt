package com.seldafen.app.assistant

/**
 * The Android runtime's capability declaration.
 */
val ASK_ANDROID_CAPS: AskCaps = AskCaps(
    blocks = listOf("proposal", "diagnosis", "facts", "connection", "snippet", "sources", "research"),
    actions = listOf(
        "disconnect",
        "set_setting",
        "open_screen",
        "open_app_update",
        "share_report",
        "research_wait",
        "connect"
    ),
    // Allowed values per setting.
    settings = mapOf(
        "kill_switch" to listOf("on", "off"),
        "on_demand" to listOf("never", "untrusted_wifi", "always"),
        "dns" to listOf("automatic", "adguard", "adguard_family", "cloudflare_malware", "cloudflare_family", "quad9"),
        "rotation" to listOf("auto", "off"),
        "allow_lan" to listOf("on", "off"),
    ),
    screens = listOf(
        "paywall",
        "settings",
        "settings_kill_switch",
        "settings_dns",
        "settings_split_tunnel",
        "locations",
        "account",
        "diagnostics",
        // OS system-state screens.
        "os_vpn",
        "os_battery",
        "os_notifications",
        "os_network",
    ),
    diag = listOf("events", "session", "system"),
    features = listOf("v2_render") +
        listOf("local_picker"),
)
