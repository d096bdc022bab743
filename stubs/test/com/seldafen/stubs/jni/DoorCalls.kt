// Stand-in for the native library libfvpn_jni (which can't be had): the decision calls behind
// Door.call. Each answer is computed from its JSON input by the plainest rule its name and its
// Kotlin decoder show, in the shape that decoder reads. An unknown name answers null (-8).
package com.seldafen.stubs.jni

import com.seldafen.stubs.StubKeys
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object DoorCalls {
    private val json = Json { ignoreUnknownKeys = true }

    /** The answer to [name] for [input], or null for an unknown name or an unreadable input. */
    fun answer(name: String, input: String): String? {
        val v = runCatching { json.parseToJsonElement(input).jsonObject }.getOrNull() ?: return null
        val rule = rules[name] ?: return null
        return rule(v)?.toString()
    }

    private fun obj(body: JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject(body)

    private val rules: Map<String, (JsonObject) -> JsonElement?> = mapOf(
        // ---- tunnel ------------------------------------------------------------------------
        // 1500 less WireGuard's 80 bytes of overhead, unless the dial memory learnt a lower one.
        "tunnel.interface_mtu" to { v ->
            val learnt = parseObj(v.s("dial_memory"))?.long("mtu")?.toInt()
            obj { put("mtu", learnt ?: 1420) }
        },
        "tunnel.dump_facts" to { v -> dumpFacts(v.s("dump").orEmpty(), v.long("now_s") ?: 0L) },
        // On Demand waits half a minute after the last attempt before it may connect again.
        "tunnel.ondemand_may_connect" to { v ->
            val last = v.long("last_connect_attempt_at")
            obj { put("may_connect", last == null || (v.long("now") ?: 0L) - last >= 30) }
        },
        "tunnel.refill_step" to ::refillStep,
        "any.hops_requested" to { v ->
            val setting = v.s("setting")
            val own = when (setting) { "always_three" -> 3; "always" -> 2; else -> 1 }
            obj { put("hops", minOf(own, maxOf(1, v.int("max_hops") ?: 1))) }
        },
        // One step down the ladder; a single hop has nowhere to go.
        "tunnel.hop_degrade" to { v ->
            val down = when (v.s("setting")) { "always_three" -> "always"; "always" -> "automatic"; "automatic" -> "single"; else -> null }
            obj { down?.let { put("setting", it) } }
        },
        "tunnel.family_plan" to { v -> familyPlan(v.s("v4"), v.s("v6"), v.bool("ipv6")) },
        // A presented ticket the server refused as a ticket is spent.
        "tunnel.connect_discard_voucher" to { v ->
            val code = v.s("code").orEmpty()
            obj { put("discard", v.bool("header_was_sent") && (code.startsWith("cp.ticket_") || code == "cp.epoch_unknown")) }
        },
        "tunnel.dns_resolvers" to ::dnsResolvers,
        "tunnel.memory_view" to ::memoryView,
        "tunnel.carrier_gate" to { v ->
            // The carrier is for paid tiers, and not while its state says it is spent or off.
            val state = v.s("state")
            obj { put("open", v.s("tier") != "free" && state != "spent" && state != "off" && state != "refused") }
        },
        "tunnel.connect_body" to { v -> obj { put("body", v.toString()) } },
        "tunnel.connect_answer" to ::connectAnswer,
        "any.connect_plan" to ::connectPlan,
        "any.rotation_policy" to { v ->
            // The port rotation interval the market row names, when the user leaves rotation on.
            val secs = v.o("market")?.int("port_rotation_secs") ?: 0
            obj { put("lines", if (v.bool("user_on") && secs > 0) "port_rotation_secs=$secs\n" else "") }
        },
        "any.memory_get" to { v ->
            val entry = parseObj(v.s("book"))?.o(v.s("key").orEmpty())
            obj {
                entry?.s("value")?.let { put("value", it) }
                entry?.s("dial")?.let { put("dial", it) }
            }
        },
        "any.memory_put" to { v ->
            val book = parseObj(v.s("book")) ?: JsonObject(emptyMap())
            val key = v.s("key") ?: return@to null
            val old = book.o(key) ?: JsonObject(emptyMap())
            val entry = JsonObject(old + listOfNotNull(
                v.s("value")?.let { "value" to JsonPrimitive(it) },
                v.s("dial")?.let { "dial" to JsonPrimitive(it) },
                if (v.bool("decided")) "decided" to JsonPrimitive(true) else null,
                "at" to JsonPrimitive(v.long("now") ?: 0L),
            ))
            obj { put("book", JsonObject(book + (key to entry)).toString()) }
        },
        // The band, then a short hash of the sorted gateways: one network, one key.
        "any.net_key" to { v ->
            val gateways = v.strings("gateways").sorted()
            val kind = v.s("kind") ?: "other"
            obj { put("key", if (gateways.isEmpty()) kind else "$kind." + StubKeys.hex(StubKeys.sha256(gateways.joinToString(",").toByteArray())).take(12)) }
        },
        "any.log_scrub" to { v ->
            obj { putJsonObject("v") { v.o("v")?.forEach { (k, value) -> (value as? JsonPrimitive)?.contentOrNull?.let { put(k, scrub(it)) } } } }
        },
        "any.settings_decode" to { v ->
            val settings = parseObj(v.s("text")) ?: JsonObject(emptyMap())
            obj {
                put("settings", settings)
                put("effective_on_demand", settings.s("onDemand") ?: "never")
            }
        },
        // Field by field, the pending-change words whose stored values differ.
        "any.settings_pending" to { v ->
            val now = v.o("now") ?: JsonObject(emptyMap())
            val started = v.o("started") ?: JsonObject(emptyMap())
            val fields = listOf("dns" to listOf("dns", "customDNS"), "route_all_apps" to listOf("routeAllApps"),
                "allow_local_network" to listOf("allowLocalNetwork"), "excluded_apps" to listOf("excludedApps"),
                "included_apps" to listOf("includedApps"), "split_tunnel_mode" to listOf("splitTunnelMode"),
                "hop_setting" to listOf("hopSetting"))
            obj { putJsonArray("pending") { fields.filter { (_, keys) -> keys.any { now[it] != started[it] } }.forEach { add(JsonPrimitive(it.first)) } } }
        },
        "any.ring_pick" to ::ringPick,
        "any.ring_view" to { v ->
            val now = v.long("now") ?: 0L
            obj {
                putJsonArray("rows") {
                    v.objects("rows").forEach { r ->
                        val expires = (r.long("minted_at") ?: 0L) + (r.long("ttl_secs") ?: 0L)
                        add(buildJsonArray { add(JsonPrimitive(r.s("nonce"))); add(JsonPrimitive(expires)); add(JsonPrimitive(expires > now)) })
                    }
                }
            }
        },
        "any.backup_route" to ::backupRoute,
        "any.mesh_restore" to { v ->
            val restore = when {
                !v.bool("mesh_wanted") || v.bool("mesh_stopped") -> "none"
                (v.long("restored_ago_ms") ?: Long.MAX_VALUE) < 60_000 -> "none"
                v.bool("fleet_wanted") && v.bool("boot_restores_fleet") && !v.bool("tunnel_up") -> "fleet"
                v.bool("tunnel_up") -> "none"
                else -> "devices_only"
            }
            obj { put("restore", restore) }
        },
        // ---- catalog and epochs -----------------------------------------------------------
        "app.catalog_rows" to { v -> verifiedDoc(v)?.let { catalogRows(it, v.s("placement_cc")) } },
        "app.mint_epoch" to { v ->
            val doc = verifiedDoc(v) ?: return@to null
            val now = v.long("now") ?: 0L
            val epoch = doc.objects("epochs")
                .filter { it.s("tier") == v.s("tier") && (it.long("started_at") ?: 0) <= now && now < (it.long("expires_at") ?: 0) }
                .maxByOrNull { it.long("started_at") ?: 0 }
            obj { put("epoch", epoch ?: JsonNull) }
        },
        // The market row for the country, else the document's default row ("*").
        "app.market" to { v ->
            val markets = verifiedDoc(v)?.o("markets")
            obj { (markets?.o(v.s("cc").orEmpty().uppercase()) ?: markets?.o("*"))?.let { put("row", it) } }
        },
        "app.client_policy" to { v ->
            val doc = verifiedDoc(v) ?: return@to null
            val policy = doc.o("client_policy") ?: JsonObject(emptyMap())
            obj {
                put("pay_programs", policy["pay_programs"] as? JsonArray ?: JsonArray(emptyList()))
                put("apk_latest", policy["apk_latest"] as? JsonPrimitive ?: JsonNull)
            }
        },
        "app.location_random" to { v ->
            val rows = usable(v.o("ctx") ?: return@to null)
            obj { if (rows.isNotEmpty()) put("id", rows[((v.long("entropy") ?: 0L) % rows.size).toInt()].s("id")) }
        },
        "app.location_restore" to { v ->
            val ctx = v.o("ctx") ?: return@to null
            val chosen = v.s("chosen") ?: return@to null
            val rows = usable(ctx)
            obj {
                if (chosen == "smart" || rows.any { it.s("id") == chosen }) put("id", chosen)
                else { rows.firstOrNull()?.let { put("id", it.s("id")); put("gone", chosen) } }
            }
        },
        "app.location_fallback" to { v ->
            val rows = usable(v.o("ctx") ?: return@to null)
            val failed = v.s("failed")
            val better = v.s("better")?.takeIf { b -> rows.any { it.s("id") == b } }
            val failedCountry = rows.firstOrNull { it.s("id") == failed }?.s("country")
            val next = better ?: if (v.bool("smart")) "smart" else
                (rows.firstOrNull { it.s("id") != failed && it.s("country") == failedCountry } ?: rows.firstOrNull { it.s("id") != failed })?.s("id")
            obj { next?.let { put("id", it) } }
        },
        "app.register_step" to ::registerStep,
        "app.tier_effective" to { v ->
            // A paid claim is believed for 35 days after it was confirmed; then it reads as free.
            val confirmed = v.s("confirmed") ?: "free"
            val age = (v.long("now") ?: 0L) - (v.long("confirmed_at") ?: 0L)
            obj { put("tier", if (confirmed == "free" || age in 0..35L * 86400) confirmed else "free") }
        },
        "app.mint_tier_retry" to { v ->
            val code = v.s("code")
            val refreshed = v["refreshed"]
            obj {
                when {
                    code != "cp.tier_required" && code != "cp.tier_mismatch" -> put("do", "stop")
                    refreshed == null || refreshed is JsonNull -> put("do", "refresh")
                    else -> {
                        val held = (refreshed as? JsonObject)?.s("tier")
                        if (held != null && held != v.s("tier") && !v.bool("retried")) { put("do", "retry"); put("tier", held) }
                        else put("do", "stop")
                    }
                }
            }
        },
        // Every setting the account may hold is offered; those above the location's limit don't apply.
        "app.hop_offer" to { v ->
            val account = v.int("max_hops") ?: 1
            val location = v.int("location_max_hops")
            obj {
                putJsonArray("rows") {
                    listOf("single" to 1, "automatic" to 1, "always" to 2, "always_three" to 3).forEach { (s, hops) ->
                        add(obj { put("setting", s); put("offered", hops <= account); put("applies", location == null || hops <= location) })
                    }
                }
            }
        },
        "app.ondemand_decide" to { v ->
            val net = v.o("net")
            val kind = net?.s("kind")
            val connect = when (v.s("setting")) {
                "always" -> kind != "none"
                "untrusted_wifi" -> kind == "wifi" && net?.s("ssid") !in v.strings("trusted")
                else -> false
            }
            obj { put("connect", connect) }
        },
        // The trace body is `key=value` lines (ip=..., loc=...). No exit here serves a trace of its
        // own, so no exit URL is named and the app's hosted default serves.
        "app.trace_parse" to { v ->
            if (v.containsKey("exit_url_for")) obj { }
            else {
                val lines = v.s("body").orEmpty().lines().associate { it.substringBefore('=') to it.substringAfter('=', "") }
                obj { lines["ip"]?.takeIf { it.isNotEmpty() }?.let { put("ip", it) }; lines["loc"]?.takeIf { it.isNotEmpty() }?.let { put("loc", it) } }
            }
        },
        // ---- dedicated IP ------------------------------------------------------------------
        "app.ip_view" to ::ipView,
        "app.ip_key" to ::ipKey,
        "any.ip_mint" to ::ipMint,
        "any.ip_claim" to ::ipClaim,
        "any.ip_answer" to { v ->
            val body = parseObj(v.s("body"))
            val status = v.int("status") ?: 0
            obj {
                put("context", v.s("context"))
                put("state", when {
                    status in 200..299 -> body?.s("state") ?: "ip.active"
                    body?.s("error") == "ip_in_use" -> "ip.in_use"
                    status == 429 -> "ip.limit"
                    else -> "ip.unavailable"
                })
                body?.s("address")?.let { put("address", it) }
                body?.s("city")?.let { put("city", it) }
                v.long("now")?.let { put("at", it) }
            }
        },
        // ---- app -------------------------------------------------------------------------
        "app.connect_guard" to { v ->
            val minTier = v.s("min_tier")
            obj {
                put("do", when {
                    !v.bool("consent") -> "consent"
                    v.s("chosen").isNullOrEmpty() -> "choose"
                    minTier != null && SessionMachine.tierRank(minTier) > SessionMachine.tierRank(v.s("tier")) -> "locked"
                    v.bool("unreachable") -> "choose"
                    else -> "connect"
                })
            }
        },
        "app.me_read_due" to { v ->
            val now = v.long("now") ?: 0L
            val last = v.long("last_attempt_at")
            val paidUntil = v.long("paid_until")
            obj {
                put("due", last == null || now - last >= 3600)
                put("lapsed", v.bool("entitled") && paidUntil != null && paidUntil < now)
            }
        },
        "app.me_decode" to { v ->
            val me = parseObj(v.s("body"))?.takeIf { it["error"] == null }
            obj { put("ok", me != null); me?.let { put("me", it) } }
        },
        "app.account_reply_decode" to { v ->
            val body = v.s("body")?.let { runCatching { json.parseToJsonElement(it) }.getOrNull() }
            val ok = body != null && (body as? JsonObject)?.get("error") == null
            obj { put("ok", ok); if (ok) put("value", body!!) }
        },
        "app.refusal_decode" to { v ->
            val b = parseObj(v.s("body")) ?: JsonObject(emptyMap())
            obj {
                b.s("error")?.let { put("code", cpCode(it)); put("error", it) }
                for (k in listOf("reason", "account_id_last4", "requested_account_id_last4")) b.s(k)?.let { put(k, it) }
                for (k in listOf("retry_at", "seats_used", "seats_max")) b.long(k)?.let { put(k, it) }
            }
        },
        "app.pair_code_canonical" to { v ->
            val code = v.s("typed").orEmpty().uppercase().filter { it.isLetterOrDigit() }
            obj { put("code", code); put("valid", code.length == 8) }
        },
        "app.account_number_canonical" to { v ->
            val number = v.s("typed").orEmpty().filter { it.isDigit() }
            obj { put("number", number); put("valid", number.length == 32) }
        },
        "app.platform_kind" to { v ->
            val t = v.s("token").orEmpty().lowercase()
            val kind = when (t) {
                "android", "androidtv", "ios", "tvos", "macos", "windows", "linux" -> t
                "ipados" -> "ios"
                "routeros", "openwrt", "keenetic" -> "router"
                else -> "device"
            }
            obj { put("kind", kind); put("router", kind == "router") }
        },
        "app.nickname_check" to { v ->
            val name = v.s("raw").orEmpty().trim().replace(Regex("\\s+"), " ")
            obj {
                when {
                    name.isEmpty() -> { put("ok", false); put("reason", "empty") }
                    name.length > 32 -> { put("ok", false); put("reason", "too_long") }
                    name.any { it.isISOControl() } -> { put("ok", false); put("reason", "invalid") }
                    else -> { put("ok", true); put("name", name) }
                }
            }
        },
        "app.receipt_outcome" to { v ->
            val status = v.int("status") ?: 0
            val error = parseObj(v.s("body"))?.s("error")
            obj {
                put("outcome", when {
                    status in 200..299 || status == 409 && error == null -> "accepted"
                    error == "subscription_owned" -> "owned_elsewhere"
                    status >= 500 || status == 0 || status == 429 -> "retry"
                    else -> "refused"
                })
                if (status !in 200..299 && error != null) put("code", cpCode(error))
            }
        },
        "app.allowance_pressure" to { v ->
            val f = v["remaining_fraction"].let { (it as? JsonPrimitive)?.doubleOrNull } ?: 1.0
            obj { put("pressure", when { v.bool("spent") || f <= 0.0 -> "spent"; f <= 0.1 -> "nearly_out"; f <= 0.25 -> "running_low"; else -> "comfortable" }) }
        },
        // Polls back off by half again each time, doubling when rate limited, between 5 s and 60 s.
        "app.pair_poll_next" to { v ->
            val cur = maxOf(5L, v.long("current_secs") ?: 5L)
            obj { put("next_secs", minOf(60L, if (v.bool("rate_limited")) cur * 2 else cur + cur / 2)) }
        },
        // Codes not already in the recent tail are appended (id@now); the ring keeps 200.
        "app.code_history_step" to { v ->
            val tail = v.strings("tail").map { it.substringBefore('@') }
            val now = v.long("now_s") ?: 0L
            val append = v.strings("recent").distinct().filter { it !in tail }.map { "$it@$now" }
            val len = v.int("len") ?: 0
            obj {
                put("append", JsonArray(append.map(::JsonPrimitive)))
                put("drop_front", maxOf(0, len + append.size - 200))
            }
        },
        // A pending number is probed, and promoted when the server takes it; a stored number whose
        // last four differ from the server's is probed, and stale when the server refuses it.
        "app.number_recovery_step" to { v ->
            val pending = v.o("pending")?.s("kind")
            val stored = v.o("stored")?.s("kind")
            val differs = v.s("stored_last4") != null && v.s("server_last4") != null && v.s("stored_last4") != v.s("server_last4")
            obj {
                var promote = false
                var clear = false
                var stale = false
                when {
                    v.bool("has_pending") && pending == null -> put("next", "probe_pending")
                    v.bool("has_stored") && differs && stored == null -> put("next", "probe_stored")
                    else -> {
                        put("next", "done")
                        promote = pending == "ok"
                        clear = v.bool("has_pending")
                        stale = differs && stored != null && stored != "ok"
                        put("outcome", when { promote -> "promoted"; clear -> "pending_dropped"; stale -> "stale"; else -> "kept" })
                    }
                }
                put("promote", promote); put("clear_pending", clear); put("stale", stale)
            }
        },
        // Seniority decides: a device that joined after this one (or with this one's seat not at
        // hand) may be removed; one that joined before it only with the account number at hand.
        "app.device_removal_advice" to { v ->
            val mine = v.o("mine")
            val before = mine != null && (v.o("target")?.long("linked_at") ?: 0) < (mine.long("linked_at") ?: 0)
            obj { put("may_attempt", !before || v.bool("number_well_formed")) }
        },
        "app.dns_check_server" to { v ->
            val entry = v.s("entry").orEmpty().trim()
            val ip = runCatching { if (Regex("[0-9a-fA-F:.]+").matches(entry)) java.net.InetAddress.getByName(entry) else null }.getOrNull()
            obj {
                when {
                    ip == null -> { put("ok", false); put("code", "cp.bad_request") }
                    ip.isSiteLocalAddress || ip.isLoopbackAddress || ip.isLinkLocalAddress -> { put("ok", false); put("code", "ne.dns_server_local") }
                    else -> { put("ok", true); put("address", ip.hostAddress) }
                }
            }
        },
        "app.report_body" to { v ->
            val events = (v["events"] as? JsonArray).orEmpty()
            val kept = events.takeLast(1000)
            val report = JsonObject(v + ("events" to JsonArray(kept))).toString()
            obj { put("json", report); put("gzip_b64", Base64.getEncoder().encodeToString(gzip(report.toByteArray()))); put("events_truncated", events.size - kept.size) }
        },
        "app.ask_diag" to { v -> obj { put("snapshot", askDiag(v)) } },
        "app.age_bucket" to { v ->
            val s = v.long("seconds") ?: return@to null
            obj { put("bucket", when { s < 60 -> "now"; s < 3600 -> "minutes"; s < 86400 -> "hours"; s < 7 * 86400 -> "days"; else -> "weeks" }) }
        },
        "app.purchase_settle" to { v ->
            val shown = v.o("shown")
            val purchased = v.s("purchased")
            val reads = v.int("reads_done") ?: 0
            obj {
                when {
                    shown != null && shown.bool("entitled") && (purchased == null || shown.s("tier") == purchased) -> put("settled", true)
                    reads < 6 -> { put("settled", false); put("wait_secs", 5L shl minOf(reads, 4)); put("foreground", reads < 3) }
                    else -> put("settled", false)
                }
            }
        },
        "app.paywall_route" to ::paywallRoute,
        "app.number_stale_verify" to { v ->
            val typed = v.s("typed_last4")
            obj { put("accepts", typed != null && (typed == v.s("server_last4") || (v.s("preview_outcome") == "ok" && typed == v.s("preview_last4")))) }
        },
        "app.account_leave" to ::accountLeave,
        // The build's store sells when the policy enables it (or a subscription renews there);
        // a build without a store, or a policy enabling the web, sells on the web in a tab.
        "app.pay_rails" to { v ->
            val store = v.s("store") ?: "none"
            val enabled = v.strings("enabled")
            val available = (v["available"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            val rails = if (available == null) enabled else enabled.filter { it in available }
            obj {
                when {
                    store != "none" && (store in rails || v.s("renewing_store") != null) -> { put("sell", "store"); put("program", store) }
                    store == "none" || "web" in rails -> { put("sell", "web"); put("web_open", "tab") }
                    else -> put("sell", "play")
                }
                putJsonArray("probe") { if (available == null) enabled.forEach { add(JsonPrimitive(it)) } }
            }
        },
        "app.checkout_start" to { v ->
            when (v.s("op")) {
                "body" -> obj { putJsonObject("body") { for (k in listOf("locale", "partner", "addon")) v.s(k)?.let { put(k, it) } } }
                "start" -> parseObj(v.s("body"))?.let { b ->
                    obj { b.s("ref")?.let { put("ref", it) }; b.long("expires_at")?.let { put("expires_at", it) }; b.s("url")?.let { put("url", it) } }
                }
                "reuse" -> obj { put("reuse", (v.o("held")?.long("expires_at") ?: 0L) > (v.long("now") ?: 0L) + 60) }
                else -> null
            }
        },
        "app.account_create_body" to { v -> obj { putJsonObject("body") { v.s("partner")?.let { put("partner", it) } } } },
        "app.checkout_status" to { v ->
            val status = parseObj(v.s("body"))?.s("status") ?: "pending"
            val n = v.int("n") ?: 0
            val expired = (v.long("now") ?: 0L) >= (v.long("expires_at") ?: Long.MAX_VALUE)
            val stop = status != "pending" || expired
            obj {
                put("status", if (status == "pending" && expired) "expired" else status)
                putJsonObject("next") { if (!stop) put("after_secs", minOf(30L, 2L shl minOf(n, 4))); put("on_prompt", !stop); put("stop", stop) }
            }
        },
        "app.redact_account_numbers" to { v ->
            val text = v.s("text").orEmpty()
            val redacted = ACCOUNT_NUMBER.replace(text, "[account number]")
            obj { put("text", redacted); put("redacted", redacted != text) }
        },
        "app.fault_tile" to { v ->
            val visible = v.objects("visible")
            val unhealthy = visible.indexOfFirst { !(it.s("code").orEmpty().let { c -> c == "net.working" || c == "net.idle" }) }
            obj {
                when {
                    v.bool("is_idle") -> put("kind", "idle")
                    unhealthy >= 0 && (v.bool("enforce") || visible[unhealthy].bool("measured")) -> { put("kind", "fault"); put("index", unhealthy) }
                    v.s("state_reason") != null && !v.bool("is_up") -> put("kind", "fault")
                    v.bool("is_up") -> put("kind", "healthy")
                    else -> put("kind", "checking")
                }
            }
        },
        // The first code that is not a healthy one stands for the rest.
        "app.fault_pick" to { v ->
            val i = v.strings("codes").indexOfFirst { it != "net.working" && it != "net.idle" }
            obj { if (i >= 0) put("index", i) }
        },
        "app.update_notice" to { v ->
            val latest = v.s("latest")
            obj {
                val show = latest != null && latest != v.s("dismissed") && newer(latest, v.s("current").orEmpty())
                put("show", show)
                if (show) put("version", latest)
            }
        },
        "app.switch_pick" to { v ->
            val started = v.o("switch")?.long("started_at_ms") ?: v.long("now_ms") ?: 0L
            obj { putJsonObject("switch") { put("from", v.s("from")); put("to", v.s("to")); put("started_at_ms", started) } }
        },
        "app.switch_observe" to ::switchObserve,
        "app.ask_step" to ::askStep,
    )

    // ---- rules with more than a few lines -------------------------------------------------

    private fun dumpFacts(dump: String, now: Long): JsonObject {
        val lines = dump.lines().filter { '=' in it }.map { it.substringBefore('=') to it.substringAfter('=') }
        val handshake = lines.filter { it.first == "last_handshake_time_sec" }.maxOfOrNull { it.second.toLongOrNull() ?: 0L } ?: 0L
        fun sum(key: String) = lines.filter { it.first == key }.sumOf { it.second.toLongOrNull() ?: 0L }
        val endpoints = lines.filter { it.first == "endpoint" }.map { it.second }
        return obj {
            putJsonObject("handshake") {
                put("ever_completed", handshake > 0)
                put("fresh", handshake > 0 && now - handshake < 180)
                if (handshake > 0) put("age_s", now - handshake)
            }
            putJsonObject("counters") {
                put("tx_wire_bytes", sum("tx_bytes")); put("rx_data_wire_bytes", sum("rx_bytes"))
                put("tx_keepalives", 0); put("tx_ledgers", 0); put("tx_probes", 0)
            }
            endpoints.firstOrNull()?.let { put("endpoint", it) }
            lines.firstOrNull { it.first == "mtu" }?.second?.toIntOrNull()?.let { put("tun_mtu", it) }
            put("path_type", "direct")
            put("two_hop", lines.count { it.first == "public_key" } > 1)
            put("pq_state", if (lines.any { it.first == "preshared_key" && it.second.any { c -> c != '0' } }) "on" else "off")
        }
    }

    /** One spare voucher is kept; a failed mint waits as the server says, or doubling from a minute. */
    private fun refillStep(v: JsonObject): JsonObject {
        val state = v.o("state") ?: JsonObject(emptyMap())
        val event = v.o("event") ?: JsonObject(emptyMap())
        val now = v.long("now") ?: 0L
        var due = state.long("due")
        var lastConnect = state.long("last_connect_at")
        var mint = false
        when (event.s("kind")) {
            "spend" -> { mint = true; due = null }
            "connect" -> lastConnect = now
            "start", "tick" -> if ((event.int("live_spares") ?: 0) < 1 && (due == null || due <= now)) { mint = true; due = null }
            "failed" -> due = event.long("next_ticket_at")
                ?: (now + (event.long("retry_after_secs") ?: (60L shl minOf(event.int("attempt") ?: 0, 6))))
        }
        return obj {
            putJsonObject("state") { put("due", due?.let(::JsonPrimitive) ?: JsonNull); put("deferred", state.bool("deferred")); put("last_connect_at", lastConnect?.let(::JsonPrimitive) ?: JsonNull) }
            put("mint", mint)
        }
    }

    private fun familyPlan(v4: String?, v6: String?, ipv6: Boolean): JsonObject = obj {
        fun claim(cidr: String?, default: Int, carried: Boolean) = obj {
            put("address", cidr?.substringBefore('/').orEmpty())
            put("prefix", cidr?.substringAfter('/', "")?.toIntOrNull() ?: default)
            put("carried", carried)
        }
        put("v4", claim(v4, 32, v4 != null))
        put("v6", claim(v6, 128, v6 != null && ipv6))
    }

    /** Public resolvers by name; `automatic` takes the exit's, `custom` the user's. */
    private fun dnsResolvers(v: JsonObject): JsonObject {
        val named = mapOf(
            "adGuard" to listOf("94.140.14.14", "94.140.15.15", "2a10:50c0::ad1:ff", "2a10:50c0::ad2:ff"),
            "adGuardFamily" to listOf("94.140.14.15", "94.140.15.16", "2a10:50c0::bad1:ff", "2a10:50c0::bad2:ff"),
            "cloudflareMalware" to listOf("1.1.1.2", "1.0.0.2", "2606:4700:4700::1112", "2606:4700:4700::1002"),
            "cloudflareFamily" to listOf("1.1.1.3", "1.0.0.3", "2606:4700:4700::1113", "2606:4700:4700::1003"),
            "quad9" to listOf("9.9.9.9", "149.112.112.112", "2620:fe::fe", "2620:fe::9"),
        )
        val choice = v.s("choice") ?: "automatic"
        val all = when (choice) {
            "custom" -> v.strings("custom")
            "automatic" -> v.strings("exit")
            else -> named[choice] ?: v.strings("exit")
        }
        val servers = all.filter { if (':' in it) v.bool("v6") else v.bool("v4") }
        return obj { put("servers", JsonArray(servers.map(::JsonPrimitive))); put("sentinel", servers.isEmpty()) }
    }

    /** The memory keeps `caps` and per-location `places`; empty memory: nothing policed. */
    private fun memoryView(v: JsonObject): JsonObject {
        val memory = parseObj(v.s("memory")) ?: JsonObject(emptyMap())
        return obj {
            if (v.containsKey("loc")) memory.o("places")?.o(v.s("loc").orEmpty())?.let { put("place", it) }
            else {
                val caps = memory.o("caps")
                putJsonObject("caps") { put("policed", caps?.bool("policed") ?: false); put("probation", caps?.bool("probation") ?: false) }
            }
        }
    }

    private fun connectPlan(v: JsonObject): JsonObject {
        val setting = v.s("setting") ?: "automatic"
        val market = v.o("market")
        val marketRelay = market?.bool("use_relay") ?: false
        val always = setting == "always" || setting == "always_three"
        val wanted = when (setting) { "always_three" -> 3; "always" -> 2; "automatic" -> if (marketRelay || v.bool("via_transit")) 2 else 1; else -> 1 }
        val hops = minOf(wanted, maxOf(1, v.int("max_hops") ?: wanted))
        val caps = (v.strings("extra_caps") + v.strings("caps_add") + listOfNotNull("fwd".takeIf { v.bool("udp_policed") })).distinct()
        return obj {
            put("asked", setting)
            put("hops", hops)
            put("always", always)
            put("relay_priced", hops > 1)
            if (hops > 1 && !v.bool("dropped")) market?.s("transit_cc")?.let { put("transit_cc", it) }
            put("caps", JsonArray(caps.map(::JsonPrimitive)))
            putJsonObject("route") {
                put("fwd_sent", v.bool("udp_policed"))
                put("market_relay", marketRelay)
                put("hops", hops)
                put("forced_always", !always && hops > 1 && marketRelay)
                put("user_automatic", setting == "automatic")
                put("police_prior", v.bool("policed"))
            }
        }
    }

    /**
     * The edge's connect reply read into the tunnel document (UAPI `set` lines over the hops),
     * the address family plan and the facts; a non-2xx reply is a refusal with the body's code.
     */
    private fun connectAnswer(v: JsonObject): JsonObject {
        val status = v.int("status") ?: 0
        val body = parseObj(v.s("body"))
        if (status !in 200..299 || body == null) {
            return obj { put("refused", body?.s("error")?.let(::cpCode) ?: "cp.bad_request") }
        }
        val overlay = body.o("overlay")
        val hops = body.objects("hops")
        val exit = hops.firstOrNull { it.s("role") == "exit" } ?: hops.lastOrNull()
            ?: return obj { put("refused", "cp.bad_request") }
        val doc = buildString {
            append("private_key=").append(keyHex(body.s("session_secret").orEmpty())).append('\n')
            append("replace_peers=true\n")
            for (hop in hops) {
                append("public_key=").append(keyHex(hop.s("pubkey").orEmpty())).append('\n')
                append("endpoint=").append(hop.s("endpoint").orEmpty()).append('\n')
                append("persistent_keepalive_interval=").append(hop.int("keepalive") ?: 0).append('\n')
                append("replace_allowed_ips=true\n")
                val ips = if (hop === exit) hop.strings("allowed_ips") else hop.strings("allowed_ips").ifEmpty { emptyList() }
                ips.forEach { append("allowed_ip=").append(it).append('\n') }
            }
        }
        return obj {
            put("doc", doc)
            put("family", familyPlan(overlay?.s("v4"), overlay?.s("v6"), v.bool("ipv6")))
            putJsonObject("facts") {
                put("transit_is_endpoint", hops.size < 2)
                put("had_transit_hop", hops.size > 1)
                put("on_carrier", exit["carrier"].let { it != null && it !is JsonNull })
                put("pq_wanted", exit.s("psk_mode").let { it != null && it != "none" && it != "off" })
                body.s("carrier_refused")?.let { put("carrier_refusal", cpCode(it)) }
                if (hops.size > 1) exit.s("route_reason")?.let { put("relay_cause", it) }
                put("expires_at", body.long("expires_at") ?: 0L)
                put("install", body.s("install").orEmpty())
                body.long("budget_bytes")?.let { put("budget_bytes", it) }
                put("replan", body.bool("replan"))
                body.s("carrier_alt")?.let { put("carrier_hint", it) }
            }
            putJsonObject("door") { put("session", body.s("session")); put("bind", body.s("bind")); put("hops", hops.size) }
        }
    }

    /** Ring keys that may be shown at [location]: live, tier enough, not excluded; stamped here first. */
    private fun ringPick(v: JsonObject): JsonObject {
        val now = v.long("now") ?: 0L
        val location = v.s("location")
        val exclude = v.strings("exclude_keys").toSet()
        val renewal = (v["purpose"] as? JsonObject)?.o("renewal")
        val minRank = SessionMachine.tierRank(v.s("min_tier"))
        val usable = v.objects("rows").filter { r ->
            val stamp = r["stamp"]
            (r.long("minted_at") ?: 0L) + (r.long("ttl_secs") ?: 0L) > now &&
                SessionMachine.tierRank(r.s("tier")) >= minRank && SessionMachine.tierRank(r.s("tier")) < 3 &&
                r.s("key") !in exclude && r.s("key") != renewal?.s("live_key") && r.s("nonce") != renewal?.s("exclude_nonce") &&
                ((stamp as? JsonPrimitive)?.contentOrNull == "never" || (stamp as? JsonObject)?.s("at") == location)
        }.sortedWith(compareBy({ it["stamp"] !is JsonObject }, { (it.long("minted_at") ?: 0L) + (it.long("ttl_secs") ?: 0L) }))
        return obj { put("order", JsonArray(usable.map { JsonPrimitive(it.s("nonce")) })) }
    }

    /** The backup route's monthly allowance: r1 off, r2 blocked, r3 spent, r4 in use. */
    private fun backupRoute(v: JsonObject): JsonObject {
        val now = v.long("now_s") ?: 0L
        val allowance = v.long("allowance")
        val used = v.long("used") ?: 0L
        val spent = allowance != null && used >= allowance
        val blocked = v.bool("enforced") && (v.s("state") == "refused" || v.s("code") != null)
        val low = allowance != null && !spent && used * 10 >= allowance * 9
        val date = java.time.Instant.ofEpochSecond(now).atZone(java.time.ZoneOffset.UTC)
        return obj {
            put("spent", spent); put("blocked", blocked); put("low", low)
            put("rule", when { !v.bool("user_allows") -> "r1"; blocked -> "r2"; spent -> "r3"; else -> "r4" })
            put("month_key", date.year * 100L + date.monthValue)
        }
    }

    /** The catalog document's rows, greyed where the placement country's market withholds them. */
    private fun catalogRows(doc: JsonObject, placementCc: String?): JsonObject {
        val withheld = placementCc?.let { doc.o("markets")?.o(it.uppercase())?.strings("withheld") }.orEmpty()
        return obj {
            put("generated_at", doc.long("generated_at") ?: 0L)
            put("expires_at", doc.long("expires_at") ?: 0L)
            put("locations", JsonArray(doc.objects("locations").map { row ->
                if (row.s("id") in withheld) JsonObject(row + ("unreachable" to JsonPrimitive(true))) else row
            }))
            put("ip_pools", doc["ip_pools"] as? JsonArray ?: JsonArray(emptyList()))
        }
    }

    private fun registerStep(v: JsonObject): JsonObject {
        val state = v.o("state") ?: JsonObject(emptyMap())
        val hash = v.s("hash")
        val now = v.long("now_s") ?: 0L
        val event = v.o("event") ?: JsonObject(emptyMap())
        var registered = state.s("hash")
        var failures = state.long("failures") ?: 0L
        var notBefore = state.long("not_before") ?: 0L
        var lastTransport = state.s("last_transport")
        fun backoff(after: Long?) { failures++; notBefore = now + (after ?: minOf(3600L, 30L shl minOf(failures.toInt(), 7))) }
        var code: String? = null
        val doing = when (event.s("kind")) {
            "before_call" -> when {
                registered == hash -> "send"
                now < notBefore -> { code = lastTransport ?: "cp.unreachable"; "refuse" }
                else -> "register"
            }
            "register_answer" -> when (event.int("status")) {
                200, 201, 409 -> { registered = hash; failures = 0; notBefore = 0; lastTransport = null; "send" }
                else -> {
                    backoff(event.long("retry_after"))
                    code = when (event.int("status")) { 429 -> "cp.rate_limited"; 401, 403 -> "cp.unauthorized"; in 500..599 -> "cp.internal"; else -> "cp.bad_request" }
                    "refuse"
                }
            }
            "register_transport" -> { lastTransport = event.s("code") ?: "cp.unreachable"; backoff(null); code = lastTransport; "refuse" }
            "call_answer" -> if (event.s("code") == "cp.device_unknown" && !event.bool("resent")) { registered = null; "register_then_resend" } else "done"
            else -> "done"
        }
        return obj {
            putJsonObject("state") {
                put("hash", registered?.let(::JsonPrimitive) ?: JsonNull); put("failures", failures)
                put("not_before", notBefore); put("last_transport", lastTransport?.let(::JsonPrimitive) ?: JsonNull)
            }
            put("do", doing)
            code?.let { put("code", it) }
        }
    }

    private fun ipView(v: JsonObject): JsonObject {
        val last = v.o("last")
        val live = addonLive(v["addons"] as? JsonArray)
        val key = v.bool("key") || v["key"].let { it is JsonPrimitive && it.isString && it.content.isNotEmpty() }
        val lastState = last?.s("state")
        val state = when {
            !live -> "ip.offer"
            lastState != null && lastState != "ip.active" && lastState != "ip.setup" -> lastState
            !key -> "ip.setup"
            else -> "ip.active"
        }
        return obj {
            put("show", true)
            put("state", state)
            last?.s("address")?.let { put("address", it) }
            (v.o("pool")?.s("city") ?: last?.s("city"))?.let { put("city", it) }
            putJsonArray("actions") {
                when (state) {
                    "ip.offer" -> add(JsonPrimitive("buy"))
                    "ip.setup" -> { add(JsonPrimitive("setup_new")); add(JsonPrimitive("setup_code")) }
                    "ip.active" -> listOf("connect", "show_code", "copy", "new_address").forEach { add(JsonPrimitive(it)) }
                    else -> add(JsonPrimitive("new_address"))
                }
            }
        }
    }

    /** A key is 32 random bytes; its code is the key's hex in groups of eight. */
    private fun ipKey(v: JsonObject): JsonObject? {
        fun out(key: ByteArray) = obj {
            val code = StubKeys.hex(key).uppercase().chunked(8).joinToString("-")
            put("key", Base64.getEncoder().encodeToString(key)); put("code", code); put("qr", "fvpn-ip:$code")
        }
        return when (v.s("op")) {
            "new" -> out(StubKeys.randomBytes(32))
            "import" -> v.s("code")?.filter { it.isLetterOrDigit() }?.takeIf { it.length == 64 && it.all { c -> c in "0123456789abcdefABCDEF" } }
                ?.let { out(StubKeys.unhex(it.lowercase())) }
            "code" -> v.s("key")?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }?.let(::out)
            "new_address" -> obj {
                val lost = v.bool("lost")
                put("step", if (lost) "release_lost" else "move"); put("new_key", lost); put("show_code", lost)
            }
            else -> null
        }
    }

    /** The ask rides the issue body only when the add-on is live on a premium mint with a key. */
    private fun ipMint(v: JsonObject): JsonObject? = when (v.s("phase")) {
        "ask" -> {
            val asks = v.bool("key") && v.bool("addon_live") && v.bool("premium")
            val body = v.s("body").orEmpty()
            obj {
                if (!asks) put("body", body)
                else {
                    val issue = parseObj(body) ?: JsonObject(emptyMap())
                    put("body", JsonObject(issue + ("ip" to obj { put("want_new", v.bool("want_new")) })).toString())
                    putJsonObject("pending") { put("want_new", v.bool("want_new")); put("at", v.long("now") ?: 0L) }
                }
            }
        }
        "settle" -> {
            val answer = parseObj(v.s("answer"))?.o("ip")
            val wallet = (v["wallet"] as? JsonObject) ?: JsonObject(emptyMap())
            obj {
                put("wallet", if (answer?.s("ipd") != null) JsonObject(wallet + ("ipd" to JsonPrimitive(answer.s("ipd")))) else wallet)
                answer?.s("ipa")?.let { put("keep", it) }
                answer?.let { a -> putJsonObject("answer") { put("state", a.s("state") ?: "ip.active"); a.s("address")?.let { put("address", it) } } }
            }
        }
        else -> null
    }

    private fun ipClaim(v: JsonObject): JsonObject? {
        val wallet = v["wallet"] as? JsonObject ?: JsonObject(emptyMap())
        fun body(vararg keys: String) = obj { put("body", JsonObject(v.filterKeys { it in keys }).toString()) }
        return when (v.s("op")) {
            "addon_live" -> obj { put("addon_live", addonLive(v["addons"] as? JsonArray)) }
            "needs_ipd" -> obj { put("needs_ipd", wallet.s("ipd") == null) }
            "keep_pool" -> {
                val pools = (v["pools"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.s("id") ?: (it as? JsonPrimitive)?.contentOrNull }
                obj { (v.s("last")?.takeIf { it in pools } ?: pools.firstOrNull())?.let { put("pool", it) } }
            }
            "keep" -> body("key", "pool", "ipa")
            "move" -> body("key", "pool", "ipn")
            "release" -> body("key", "pool", "reason", "now")
            "move_answer" -> (v.int("status") in 200..299).let { ok -> obj { put("done", ok); put("drop_ipn", ok); put("clear_last", ok) } }
            "keep_answer" -> obj { put("spend", v.int("status") in 200..299) }
            "take_ipn" -> obj { wallet.s("ipn")?.let { put("ipn", it) }; put("wallet", JsonObject(wallet - "ipn")) }
            "connect" -> {
                val ipd = wallet.s("ipd") ?: return obj { put("missing", "ipd"); put("wallet", wallet) }
                val pair = java.security.KeyPairGenerator.getInstance("X25519", "SunEC").generateKeyPair()
                val sk = pair.private.encoded.let { it.copyOfRange(it.size - 32, it.size) }
                obj {
                    put("authorization", "Ipd $ipd")
                    put("session_sk", Base64.getEncoder().encodeToString(sk))
                    put("session_pk", Base64.getEncoder().encodeToString(StubKeys.rawPublic(pair.public)))
                    putJsonObject("ip") { put("pool", v.s("pool")); put("ipn", v.bool("ipn")) }
                    put("wallet", wallet)
                }
            }
            else -> null
        }
    }

    private fun paywallRoute(v: JsonObject): JsonObject? {
        val me = v.o("account")?.o("me")
        val tier = me?.s("tier") ?: "free"
        val entitled = me?.bool("entitled") ?: false
        return when (v.s("kind")) {
            "auto_key" -> obj { v.s("sheet")?.let { put("key", "$it:${v.s("code") ?: "-"}:${v.s("today")}") } }
            "offers_upgrade" -> obj { put("offers", tier != "premium") }
            "locked_row" -> obj {
                if (entitled && SessionMachine.tierRank(tier) >= SessionMachine.tierRank(v.s("min_tier"))) put("route", "none")
                else if (me == null) { put("route", "unconfirmed"); put("code", "cp.tier_required") }
                else { put("route", "offer"); put("offer", "tier_locked"); put("name_location", true) }
            }
            "refusal" -> obj {
                val code = v.s("code")
                val offer = when (code) {
                    "cp.quota_exceeded", "session.quota_exceeded" -> "session"
                    "cp.data_cap_reached" -> "cap"
                    "cp.tier_required", "cp.tier_mismatch" -> if (v.s("min_tier") != null) "tier_locked" else "tier"
                    "cp.cdn_allowance_exhausted" -> "backup"
                    "session.billing_chargeback" -> "reversed"
                    "ne.no_voucher" -> "tickets"
                    else -> null
                }
                when {
                    code == "cp.suspended" -> { put("route", "payment"); put("code", code) }
                    offer != null && me == null -> { put("route", "unconfirmed"); put("code", code) }
                    offer != null -> { put("route", "offer"); put("offer", offer); put("name_location", offer == "tier_locked") }
                    else -> put("route", "inline")
                }
            }
            else -> null
        }
    }

    /** What a left account takes with it, in the app's wipe words. */
    private val LEAVE_WIPES = listOf("number", "tier", "carrier_memory", "mesh", "ip", "session", "ask_transcript", "vouchers", "dial_memory")

    private fun accountLeave(v: JsonObject): JsonObject = obj {
        if (v.bool("me_read")) {
            when (v["me_linked"].let { (it as? JsonPrimitive)?.booleanOrNull }) {
                false -> { put("step", "left"); putJsonArray("wipes") { LEAVE_WIPES.forEach { add(JsonPrimitive(it)) } } }
                true -> { put("step", "refused"); put("code", "cp.already_linked") }
                null -> put("step", "unconfirmed")
            }
            return@obj
        }
        val status = v.int("status") ?: 0
        val body = parseObj(v.s("body"))
        when {
            status in 200..299 -> { put("step", "left"); body?.bool("keeps_premium")?.let { put("keeps_premium", it) }; putJsonArray("wipes") { LEAVE_WIPES.forEach { add(JsonPrimitive(it)) } } }
            status == 0 || status >= 500 -> if ((v.int("attempt") ?: 0) < 3) { put("step", "resend"); put("after_secs", 1L shl (v.int("attempt") ?: 0)) } else put("step", "read_me")
            else -> { put("step", "refused"); put("code", body?.s("error")?.let(::cpCode) ?: "cp.bad_request") }
        }
    }

    private fun switchObserve(v: JsonObject): JsonObject {
        val sw = v.o("switch") ?: JsonObject(emptyMap())
        val o = v.o("obs") ?: JsonObject(emptyMap())
        val now = o.long("now_ms") ?: 0L
        val kind = o.s("kind")
        val refused = o.o("refused")?.s("code")
        val outcome = when {
            o.bool("user_disconnected") -> "cancelled"
            refused != null -> "refused"
            kind == "connected" && o.s("carrying") == sw.s("to") -> "landed"
            kind == "failed" || kind == "revoked" || kind == "blocked" -> "failed"
            now - (sw.long("started_at_ms") ?: now) > 60_000 -> "timed_out"
            else -> "pending"
        }
        val gap = sw.long("gap_at_ms") ?: now.takeIf { kind != "connected" }
        return obj {
            putJsonObject("switch") { put("from", sw.s("from")); put("to", sw.s("to")); put("started_at_ms", sw.long("started_at_ms")); put("gap_at_ms", gap?.let(::JsonPrimitive) ?: JsonNull) }
            putJsonObject("outcome") { put("k", outcome); (refused ?: o.s("code").takeIf { outcome == "failed" })?.let { put("code", it) } }
        }
    }

    /**
     * The assistant's turn machine: a turn or a confirmation is posted (POST /v1/ask/turn,
     * /v1/ask/confirm); a transport failure retries twice a second apart; the answer ends it.
     */
    private fun askStep(v: JsonObject): JsonObject? {
        val state = v["state"] as? JsonObject
        val event = v.o("event") ?: return null
        val now = v.long("now_ms") ?: 0L
        fun send(path: String, body: String, tries: Int, notBefore: Long = 0) = obj {
            putJsonObject("state") { put("path", path); put("body", body); put("tries", tries) }
            put("do", "send"); put("path", path); put("body", body); put("not_before", notBefore)
        }
        fun done(outcome: JsonObjectBuilder.() -> Unit) = obj { put("state", state ?: JsonNull); put("do", "done"); putJsonObject("outcome", outcome) }
        return when (event.s("kind")) {
            "turn" -> {
                val text = event.o("message")?.s("text")
                if (event["event"] == null && text.isNullOrBlank()) done { put("kind", "blank") }
                else if ((text?.length ?: 0) > 4000) done { put("kind", "too_long") }
                else send("/v1/ask/turn", JsonObject(event - "kind" + ("id" to JsonPrimitive(v.s("fresh_id")))).toString(), 0)
            }
            "confirm" -> send("/v1/ask/confirm", obj { put("token", event.s("token")); put("id", v.s("fresh_id")) }.toString(), 0)
            "retry" -> state?.let { send(it.s("path").orEmpty(), it.s("body").orEmpty(), 0) } ?: done { put("kind", "unreachable") }
            "transport" -> {
                val tries = (state?.int("tries") ?: 0) + 1
                if (state != null && tries <= 2) send(state.s("path").orEmpty(), state.s("body").orEmpty(), tries, now + 1000)
                else done { put("kind", "unreachable") }
            }
            "answer" -> {
                val status = event.int("status") ?: 0
                val body = parseObj(event.s("body"))
                val confirm = state?.s("path") == "/v1/ask/confirm"
                done {
                    when {
                        status in 200..299 && confirm -> {
                            put("kind", "confirmed")
                            putJsonObject("confirm_result") { put("outcome", body?.s("outcome") ?: "done"); body?.s("code")?.let { put("code", it) } }
                            body?.o("block")?.let { put("block", it) }
                            put("refresh_entitlement", body?.bool("refresh_entitlement") ?: false)
                        }
                        status in 200..299 -> { put("kind", "reply"); put("new_conversation", body?.bool("new_conversation") ?: false) }
                        else -> { put("kind", "refused"); put("code", body?.s("error")?.let(::cpCode) ?: "cp.bad_request"); body?.s("reason")?.let { put("reason_key", it) } }
                    }
                }
            }
            else -> null
        }
    }

    /**
     * The diagnostics snapshot from the app's fact packet: the facts as they are, with the hops
     * live (else requested), the transport and access method ("none" without a session), the
     * hour and the occurrences counted per code.
     */
    private fun askDiag(v: JsonObject): JsonObject {
        val now = v.long("now_s") ?: 0L
        val more = obj {
            put("tier", v.s("tier") ?: "free")
            put("hops", v.int("hops_live") ?: v.int("hops_requested") ?: 1)
            put("transport", if (v.o("session") != null) "udp" else "none")
            put("access_method", v.s("access_method") ?: "none")
            put("hour_bucket", now / 3600 * 3600)
            putJsonArray("events") {
                v.objects("occurrences").groupBy { it.s("code").orEmpty() }.forEach { (code, seen) ->
                    val age = now - seen.maxOf { it.long("at") ?: 0L }
                    add(obj {
                        put("code", code); put("level", "warn"); put("count", seen.size)
                        put("age", when { age < 60 -> "lt_1m"; age < 600 -> "lt_10m"; age < 3600 -> "lt_1h"; age < 86400 -> "lt_24h"; else -> "older" })
                    })
                }
            }
        }
        return JsonObject(v - "hops_requested" - "hops_live" - "occurrences" - "now_s" + more)
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** The document of a {doc, sig} input when its signature verifies. */
    private fun verifiedDoc(v: JsonObject): JsonObject? {
        val doc = v.s("doc") ?: return null
        if (!StubKeys.verifyDocument(doc.toByteArray(), v.s("sig").orEmpty())) return null
        return parseObj(doc)
    }

    /** Catalog rows the ctx's tier may use and that are up. */
    private fun usable(ctx: JsonObject): List<JsonObject> {
        val doc = verifiedDoc(ctx) ?: return emptyList()
        val rank = SessionMachine.tierRank(ctx.s("tier"))
        return doc.objects("locations").filter { SessionMachine.tierRank(it.s("min_tier")) <= rank && it.s("status") != "down" && !it.bool("unreachable") }
    }

    private fun addonLive(addons: JsonArray?): Boolean = addons.orEmpty().any { a ->
        val o = a as? JsonObject ?: return@any (a as? JsonPrimitive)?.contentOrNull == "ip"
        (o.s("kind") ?: o.s("id")) == "ip" && (o.s("state") ?: "active") == "active"
    }

    /** A control-plane error word as a reason code id. */
    private fun cpCode(error: String): String = if ('.' in error) error else "cp.$error"

    private fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }

    /** Values that look like addresses or long numbers are withheld from logs. */
    private fun scrub(value: String): String = value
        .replace(Regex("\\b\\d{1,3}(\\.\\d{1,3}){3}\\b"), "[ip]")
        .replace(Regex("\\b[0-9a-fA-F]{0,4}(:[0-9a-fA-F]{0,4}){2,7}\\b"), "[ip]")
        .replace(ACCOUNT_NUMBER, "[number]")

    private val ACCOUNT_NUMBER = Regex("\\d(?:[ -]?\\d){15,31}")

    private fun keyHex(key: String): String =
        runCatching { Base64.getDecoder().decode(key) }.getOrNull()?.takeIf { it.size == 32 }?.let(StubKeys::hex) ?: key

    private fun gzip(b: ByteArray): ByteArray = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(b) } }.toByteArray()

    private fun parseObj(text: String?): JsonObject? = text?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() }

    private fun JsonObject.s(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
    private fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.longOrNull
    private fun JsonObject.int(k: String): Int? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.intOrNull
    private fun JsonObject.bool(k: String): Boolean = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false
    private fun JsonObject.o(k: String): JsonObject? = this[k] as? JsonObject
    private fun JsonObject.objects(k: String): List<JsonObject> = (this[k] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }
    private fun JsonObject.strings(k: String): List<String> = (this[k] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
}
