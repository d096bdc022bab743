/*
 * Maps the assistant's action kinds, screen ids, setting keys and diagnostics scopes to localized
 * strings by matching fixed string literals in `when` expressions, with a fallback string for
 * anything unmatched. Both actionButtonLabel and proposal send set_setting through setSettingCopy,
 * so a setting's button label and its proposal card share one title. Labels for open_screen
 * actions come from screenButtonLabel instead. Every string is fetched from L10n on each call and
 * the object keeps no state, so results follow whatever L10n returns at that moment.
 * isLoweringSetSetting decides the destructive flag for setting proposals and is public so callers
 * can apply the same test.
 */
package com.seldafen.app.assistant

import com.seldafen.app.R
import com.seldafen.app.l10n.L10n

/** The user-visible strings the ask loop renders for actions, screens and
 *  diagnostics scopes, resolved through [L10n] at call time. */
object AskCopy {

    /** One proposal card. [button] is the short label of the confirm pill.
     *
     *  [destructive] marks a proposal that interrupts the tunnel or weakens
     *  its protection (see [isLoweringSetSetting]). */
    data class ProposalCopy(
        val title: String,
        val effect: String,
        val button: String,
        val destructive: Boolean,
    )

    /**
     * Picks the label for an open_screen action. A null screen, whether the action has no
     * open-screen params or the params carry no screen, falls to the generic open-settings label,
     * as does any unlisted id. A new screen id therefore needs its own entry here to get specific
     * text.
     */
    private fun screenButtonLabel(screen: String?): String = when (screen) {
        "locations" -> L10n.str(R.string.ask_screen_button_locations)
        "account" -> L10n.str(R.string.ask_screen_button_account)
        "paywall" -> L10n.str(R.string.ask_screen_button_paywall)
        "settings" -> L10n.str(R.string.ask_screen_button_settings)
        "settings_dns" -> L10n.str(R.string.ask_screen_button_settings_dns)
        "settings_kill_switch" ->
            L10n.str(R.string.ask_screen_button_settings_kill_switch)
        "settings_split_tunnel" ->
            L10n.str(R.string.ask_screen_button_settings_split_tunnel)
        "diagnostics" -> L10n.str(R.string.ask_screen_button_diagnostics)
        "os_notifications" ->
            L10n.str(R.string.ask_screen_button_os_notifications)
        "os_vpn" -> L10n.str(R.string.ask_screen_button_os_vpn)
        "os_battery" -> L10n.str(R.string.ask_screen_button_os_battery)
        "os_network" -> L10n.str(R.string.ask_screen_button_os_network)
        else -> L10n.str(R.string.ask_screen_button_open_settings_fallback)
    }

    /** A cause bullet's scope fragment. Known scopes are localized; any
     *  other scope is returned verbatim. */
    fun diagScopeBullet(scope: String): String = when (scope) {
        "session" -> L10n.str(R.string.ask_copy_diag_scope_session)
        "events" -> L10n.str(R.string.ask_copy_diag_scope_events)
        "system" -> L10n.str(R.string.ask_copy_diag_scope_system)
        else -> scope
    }

    /** Button label for an action button; unknown kinds get a generic
     *  "open" label. */
    fun actionButtonLabel(action: AskAction): String = when (action.kind) {
        "repair_now" -> L10n.str(R.string.ask_action_reconnect)
        "share_report" -> L10n.str(R.string.ask_action_share_report)
        "open_app_update" -> L10n.str(R.string.ask_action_open_app_update)
        "hard_restart" -> L10n.str(R.string.ask_action_restart)
        "open_screen" -> screenButtonLabel(action.openScreenParams()?.screen)
        "switch_location" -> L10n.str(R.string.ask_action_switch_location)
        "disconnect" -> L10n.str(R.string.ask_action_disconnect)
        "connect" -> L10n.str(R.string.genui_ask_action_connect)
        "restore_purchases" -> L10n.str(R.string.ask_action_restore_purchases)
        "set_setting" -> setSettingCopy(action.setSettingParams()).button
        else -> L10n.str(R.string.ask_action_open_fallback)
    }

    /** The confirmation copy for an action kind; unknown kinds get a
     *  generic, non-destructive card with an empty effect. */
    fun proposal(action: AskAction): ProposalCopy = when (action.kind) {
        "repair_now" -> ProposalCopy(
            title = L10n.str(R.string.ask_copy_title_reconnect),
            effect = L10n.str(R.string.ask_copy_effect_repair_now),
            button = L10n.str(R.string.ask_action_reconnect),
            destructive = false,
        )
        "switch_location" -> ProposalCopy(
            title = L10n.str(R.string.ask_copy_title_switch_location),
            effect = L10n.str(R.string.ask_copy_effect_switch_location),
            button = L10n.str(R.string.ask_action_switch),
            destructive = false,
        )
        "hard_restart" -> ProposalCopy(
            title = L10n.str(R.string.ask_copy_title_hard_restart),
            effect = L10n.str(R.string.ask_copy_effect_hard_restart),
            button = L10n.str(R.string.ask_action_restart),
            destructive = true,
        )
        "set_access_method" -> ProposalCopy(
            title = L10n.str(R.string.ask_copy_title_set_access_method),
            effect = L10n.str(R.string.ask_copy_effect_set_access_method),
            button = L10n.str(R.string.ask_action_change),
            destructive = false,
        )
        "run_mtu_probe" -> ProposalCopy(
            title = L10n.str(R.string.ask_copy_title_run_mtu_probe),
            effect = L10n.str(R.string.ask_copy_effect_run_mtu_probe),
            button = L10n.str(R.string.ask_action_check),
            destructive = false,
        )
        "set_setting" -> setSettingCopy(action.setSettingParams())
        "set_multihop" -> ProposalCopy(
            title = L10n.str(R.string.ask_copy_title_set_multihop),
            effect = L10n.str(R.string.ask_copy_effect_set_multihop),
            button = L10n.str(R.string.ask_action_change),
            destructive = true,
        )
        "restore_purchases" -> ProposalCopy(
            title = L10n.str(R.string.ask_copy_title_restore_purchases),
            effect = L10n.str(R.string.ask_copy_effect_restore_purchases),
            button = L10n.str(R.string.ask_action_restore),
            destructive = false,
        )
        "disconnect" -> ProposalCopy(
            title = L10n.str(R.string.ask_copy_title_disconnect),
            effect = L10n.str(R.string.ask_copy_effect_disconnect),
            button = L10n.str(R.string.ask_action_disconnect),
            destructive = true,
        )
        "connect" -> ProposalCopy(
            title = L10n.str(R.string.genui_ask_proposal_connect),
            effect = L10n.str(R.string.genui_ask_proposal_connect_effect),
            button = L10n.str(R.string.genui_ask_action_connect),
            destructive = false,
        )
        else -> ProposalCopy(
            title = L10n.str(R.string.ask_copy_title_generic),
            effect = "",
            button = L10n.str(R.string.ask_action_continue),
            destructive = false,
        )
    }

    /** The set_setting proposal copy: a tailored title per known key and a
     *  generic one for anything else. A lowering value (see
     *  [isLoweringSetSetting]) marks the card destructive. */
    private fun setSettingCopy(params: AskSetSettingParams?): ProposalCopy {
        // Missing params or a missing key becomes the empty string. That matches no branch below,
        // so the card gets the generic title, and isLoweringSetSetting returns false, leaving the
        // card non-destructive.
        val key = params?.key.orEmpty()
        // A missing value also becomes the empty string. For the toggle keys this selects the
        // "off" title, because only exact literals select an "on" title. For dns and on_demand an
        // empty string is inserted into the format.
        val value = params?.value.orEmpty()
        // Each toggle key picks between two fixed titles. The dns and on_demand keys instead pass
        // the raw value unchanged as a format argument, so their title shows whatever string the
        // action carried.
        val title = when (key) {
            "kill_switch" ->
                if (value == "on") {
                    // Only the exact lowercase "on" reaches this branch. Values such as "ON" or
                    // "true" fall through to the off title.
                    L10n.str(R.string.ask_copy_setting_kill_switch_on)
                } else {
                    // Any value other than "on", including the empty string, lands here. The card
                    // is marked destructive only when the value is exactly "off".
                    L10n.str(R.string.ask_copy_setting_kill_switch_off)
                }
            "rotation" ->
                if (value == "auto") {
                    // For rotation only "auto" selects the on title. The lowering test checks for
                    // "off", so a value like "manual" gets the off title while the card stays
                    // non-destructive.
                    L10n.str(R.string.ask_copy_setting_rotation_on)
                } else {
                    // Reached for "off" (a destructive card) and for any other non-"auto" value (a
                    // non-destructive card).
                    L10n.str(R.string.ask_copy_setting_rotation_off)
                }
            "dns" ->
                L10n.str(R.string.ask_copy_setting_dns, value)
            "allow_lan" ->
                if (value == "on") {
                    // For allow_lan the sense is inverted compared with the other toggles. "on" is
                    // the lowering value, so this title always comes with a destructive card.
                    L10n.str(R.string.ask_copy_setting_allow_lan_on)
                } else {
                    // Reached for every value other than exactly "on". isLoweringSetSetting is
                    // false for all of these, so the card stays non-destructive.
                    L10n.str(R.string.ask_copy_setting_allow_lan_off)
                }
            "on_demand" ->
                L10n.str(R.string.ask_copy_setting_on_demand, value)
            else -> L10n.str(R.string.ask_copy_setting_generic)
        }
        // The button reuses the title without its trailing question mark.
        return ProposalCopy(
            title = title,
            effect = L10n.str(R.string.ask_copy_setting_effect),
            button = title.removeSuffix("?"),
            destructive = isLoweringSetSetting(key, value),
        )
    }

    /** True when applying (key, value) WEAKENS the tunnel's protection.
     *  Gated on the PROPOSED value only; an unknown key is never lowering. */
    fun isLoweringSetSetting(key: String, value: String): Boolean = when (key) {
        "rotation" -> value == "off"
        "allow_lan" -> value == "on"
        "kill_switch" -> value == "off"
        "on_demand" -> value == "never"
        else -> false
    }
}
