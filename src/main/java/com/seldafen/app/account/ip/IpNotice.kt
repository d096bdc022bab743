package com.seldafen.app.account.ip

import kotlinx.serialization.json.JsonObject

/**
 * Notice read from the `notice` object of a last-event payload; only the kinds
 * `changed`, `released` and `ending` are accepted.
 */
class IpNotice(val kind: String, val at: Long?) {
    companion object {
        fun of(last: JsonObject?): IpNotice? =
            (last?.get("notice") as? JsonObject)?.let { n ->
                val k = n.str("kind") ?: return null
                // An unknown, missing or non-string kind drops the whole notice, while a missing
                // or quoted `at` just stays null.
                if (k !in setOf("changed", "released", "ending")) null else IpNotice(k, n.long("at"))
            }
    }

    override fun toString() = "IpNotice($kind)"
}
