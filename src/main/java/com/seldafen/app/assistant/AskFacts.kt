/*
 * Turns a fact key into an AskFactValue drawn from the session snapshot, the tunnel settings and
 * client info, then renders that value as fixed English text or as localized UI text. The object
 * holds no state, so calls need no order. value() picks the variant, and english() and text() only
 * format it. text() falls back from specific copy to generic copy and then to the raw token.
 */
package com.seldafen.app.assistant

import com.seldafen.app.shell.AppSnapshot
import com.seldafen.core.wire.DNSChoice
import com.seldafen.core.wire.HopSetting
import com.seldafen.core.wire.OnDemandSetting
import com.seldafen.core.wire.PortRotationSetting
import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.TunnelSettings

/**
 * Resolves fact keys to values from live in-memory client state: the session snapshot
 * ([AppSnapshot]: connection, tier) and the current [TunnelSettings]. Unknown keys are unavailable.
 */
object AskFacts {

    /**
     * A connection word is passed through only when it is one of the four known states, and any
     * other word is reported as disconnected. A missing tier is reported as the free plan.
     * split_tunnel is on exactly when routeAllApps is false. rotation is auto only for AUTOMATIC
     * and off for every other setting.
     */
    fun value(
        key: String,
        info: AskClientInfo,
        platformName: String,
        snapshot: AppSnapshot,
        settings: TunnelSettings,
    ): AskFactValue = when (key) {
        "plan" -> AskFactValue.Plan(snapshot.tier ?: Tier.FREE)
        "connection" -> AskFactValue.Token(
            when (AskDiag.connectionStateWord(snapshot.connection)) {
                "disconnected" -> "disconnected"
                "connecting" -> "connecting"
                "connected" -> "connected"
                "reasserting" -> "reasserting"
                else -> "disconnected"
            },
        )
        "platform" -> AskFactValue.Text(platformName)
        "os_version" -> AskFactValue.Text(info.osVersion)
        "app_version" -> AskFactValue.Text(info.appVersion)
        "kill_switch" -> onOff(settings.killSwitch)
        "allow_lan" -> onOff(settings.allowLocalNetwork)
        "split_tunnel" -> onOff(!settings.routeAllApps)
        "rotation" -> AskFactValue.Token(
            if (settings.portRotation == PortRotationSetting.AUTOMATIC) "auto" else "off",
        )
        "dns" -> when (settings.dns) {
            // Each preset DNS choice maps to a token that text() looks up as
            // ask.facts.value.<token>. This when has no else branch, so any new DNSChoice must be
            // handled here before the code compiles.
            DNSChoice.AUTOMATIC -> AskFactValue.Token("automatic")
            DNSChoice.AD_GUARD -> AskFactValue.Token("adguard")
            DNSChoice.AD_GUARD_FAMILY -> AskFactValue.Token("adguard_family")
            DNSChoice.CLOUDFLARE_MALWARE -> AskFactValue.Token("cloudflare_malware")
            DNSChoice.CLOUDFLARE_FAMILY -> AskFactValue.Token("cloudflare_family")
            DNSChoice.QUAD9 -> AskFactValue.Token("quad9")
            // A user-entered resolver list isn't described: the fact is reported unavailable.
            DNSChoice.CUSTOM -> AskFactValue.Unavailable
        }
        "multihop" -> AskFactValue.Token(
            when (settings.hopSetting) {
                HopSetting.SINGLE -> "off"
                HopSetting.AUTOMATIC -> "auto"
                // Both always variants collapse into one token, so this fact does not tell two
                // hops from three.
                HopSetting.ALWAYS, HopSetting.ALWAYS_THREE -> "always"
            },
        )
        "on_demand" -> AskFactValue.Token(
            when (settings.onDemand) {
                OnDemandSetting.NEVER -> "never"
                OnDemandSetting.UNTRUSTED_WIFI -> "untrusted_wifi"
                OnDemandSetting.ALWAYS -> "always"
            },
        )
        else -> AskFactValue.Unavailable
    }

    /**
     * The three boolean facts share this helper, so all of them use the same on and off tokens.
     */
    private fun onOff(on: Boolean): AskFactValue.Token =
        AskFactValue.Token(if (on) "on" else "off")

    /**
     * The English rendering of a fact value, independent of the UI language.
     */
    fun english(value: AskFactValue): String = when (value) {
        is AskFactValue.Token -> value.token
        is AskFactValue.Plan -> value.tier.wireValue
        is AskFactValue.Text -> value.text
        // English output names the missing value outright, while text() shows localized copy or,
        // failing that, a dash.
        AskFactValue.Unavailable -> "unavailable"
    }

    /** UI rendering — tokens and plan chips localize; free text never does. */
    fun text(value: AskFactValue, kt: AskKeyText): String = when (value) {
        is AskFactValue.Token -> kt.text("ask.facts.value.${value.token}") ?: kt.text("ask.facts.value.unknown") ?: value.token
        is AskFactValue.Plan -> kt.text("ask.status.tier.${value.tier.wireValue}") ?: value.tier.wireValue
        is AskFactValue.Text -> value.text
        // Falls back to a dash when no "not available" copy exists.
        AskFactValue.Unavailable -> kt.text("ask.facts.value.not_available") ?: "—"
    }
}
