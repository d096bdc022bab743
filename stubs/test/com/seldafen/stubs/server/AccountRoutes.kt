// Stand-in for the control-plane server, which can't be had: the account routes (create, link,
// pair, sign out, delete, devices, number change, merge).
package com.seldafen.stubs.server

import com.seldafen.stubs.StubKeys
import com.seldafen.stubs.server.ControlPlaneStub.Auth
import com.seldafen.stubs.server.ControlPlaneStub.Companion.now
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class AccountRoutes(private val stub: ControlPlaneStub) {
    private val state get() = stub.state

    fun install() = with(stub) {
        route("POST", "/v1/account/create", Auth.DEVICE, ::create)
        route("POST", "/v1/account/link", Auth.DEVICE, ::link)
        route("POST", "/v1/account/signout", Auth.DEVICE, ::signOut)
        route("POST", "/v1/account/delete", Auth.DEVICE, ::delete)
        route("POST", "/v1/account/devices", Auth.DEVICE, ::devices)
        route("POST", "/v1/account/devices/rename", Auth.DEVICE, ::rename)
        route("POST", "/v1/account/devices/remove", Auth.DEVICE, ::remove)
        route("POST", "/v1/account/number/prepare", Auth.DEVICE, ::numberPrepare)
        route("POST", "/v1/account/number/commit", Auth.DEVICE, ::numberCommit)
        route("POST", "/v1/account/merge", Auth.DEVICE, ::merge)
        route("POST", "/v1/device/pair", Auth.DEVICE, ::pairStart)
        route("POST", "/v1/device/pair/claim", Auth.DEVICE, ::pairClaim)
    }

    /** A new free account; the device links to it with /link afterwards. */
    private fun create(call: Call): Reply {
        call.json ?: return Reply.badRequest
        val account = state.newAccount()
        return Reply.ok(201) { put("account_number", account.number) }
    }

    // --- link and pair -------------------------------------------------------------------------

    /** `{"account_number", "preview"?, "release_device"?}`: the preview says what a commit would do. */
    private fun link(call: Call): Reply {
        val device = call.device!!
        val body = call.json ?: return Reply.badRequest
        val typed = body.str("account_number") ?: return Reply.error(400, "bad_request", "account_number")
        val account = state.account(typed)
            ?: return Reply.error(404, "account_unknown") { put("requested_account_id_last4", typed.takeLast(4)) }
        return join(device, account, body.bool("preview"), body.str("release_device"), paired = false)
    }

    /** A pairing code for this device, good for ten minutes; an earlier code of the device lapses. */
    private fun pairStart(call: Call): Reply {
        val device = call.device!!
        state.pairCodes.values.removeAll { it.deviceHash == device.hash || it.expiresAt <= now() }
        var code: String
        do {
            code = (1..8).map { DeviceRoutes.CODE_ALPHABET[(StubKeys.randomBytes(1)[0].toInt() and 0xff) % DeviceRoutes.CODE_ALPHABET.length] }.joinToString("")
        } while (code in state.pairCodes)
        val pair = PairCode(code, device.hash, now() + PAIR_TTL_S)
        state.pairCodes[code] = pair
        return Reply.ok(201) { put("code", code); put("expires_at", pair.expiresAt) }
    }

    /**
     * `{"code", "preview"?, "release_device"?}` from another device: the unlinked one of the two joins
     * the linked one's account (the minting device's account when both are linked).
     */
    private fun pairClaim(call: Call): Reply {
        val claimer = call.device!!
        val body = call.json ?: return Reply.badRequest
        val code = body.str("code")?.uppercase()?.filter { it.isLetterOrDigit() } ?: return Reply.error(400, "bad_request", "code")
        val pair = state.pairCodes[code]?.takeIf { it.expiresAt > now() } ?: return Reply.error(404, "bad_request", "code_unknown")
        val minter = state.devices[pair.deviceHash] ?: return Reply.error(404, "bad_request", "code_unknown")
        if (minter.hash == claimer.hash) return Reply.error(409, "bad_request", "own_code")
        val (joining, account) = state.accountOf(minter)?.let { claimer to it }
            ?: state.accountOf(claimer)?.let { minter to it }
            ?: return Reply.error(409, "account_unknown")
        val preview = body.bool("preview")
        val reply = join(joining, account, preview, body.str("release_device"), paired = true)
        if (!preview && reply.status == 200) state.pairCodes.remove(code)
        return reply
    }

    /** Puts [device] on [account], or previews it: seats, the account it leaves, a seat to free. */
    private fun join(device: Device, account: Account, preview: Boolean, release: String?, paired: Boolean): Reply {
        val already = device.accountId == account.id
        val current = state.accountOf(device)?.takeIf { !already }
        val others = account.devices.filter { it != device.hash }.mapNotNull { state.devices[it] }
        val seatRequired = !already && account.devices.size >= account.seatsMax
        if (preview) return Reply.ok {
            put("preview", true)
            put("outcome", when {
                already -> if (paired) "already_paired" else "already_linked"
                current != null -> "switch"
                else -> if (paired) "pair" else "link"
            })
            put("account_id_last4", account.last4)
            current?.let { put("current_account_id_last4", it.last4) }
            put("device_platform", device.platform)
            put("duplicate_subscription", false)
            put("seats_used", account.devices.size)
            put("seats_max", account.seatsMax)
            put("seat_required", seatRequired)
            put("removable", others.isNotEmpty())
            putJsonArray("seat_candidates") {
                if (seatRequired) others.forEach { d ->
                    addJsonObject {
                        put("ref", d.hash); put("platform", d.platform); d.nickname?.let { put("nickname", it) }
                        put("active_this_month", now() - d.lastSeen < 30 * 86400)
                        put("pays_for_premium", false)
                    }
                }
            }
        }
        var released: Device? = null
        if (seatRequired) {
            released = release?.let { r -> others.firstOrNull { it.hash == r } }
                ?: return Reply.error(409, "seat_limit") {
                    put("seats_used", account.devices.size); put("seats_max", account.seatsMax); put("account_id_last4", account.last4)
                }
            state.unlink(released)
        }
        state.link(device, account)
        return Reply.ok {
            put(if (paired) "paired" else "linked", true)
            put(if (paired) "already_paired" else "already_linked", already)
            put("account_id_last4", account.last4)
            put("duplicate_subscription", false)
            released?.let { r -> putJsonObject("released_device") { put("platform", r.platform); r.nickname?.let { put("nickname", it) } } }
        }
    }

    // --- leaving -------------------------------------------------------------------------------

    private fun signOut(call: Call): Reply {
        val device = call.device!!
        val was = state.accountOf(device)
        state.unlink(device)
        return Reply.ok { put("signed_out", true); put("was_linked", was != null); was?.let { put("account_id_last4", it.last4) } }
    }

    /** `{"account_number", "preview"?}`: the number must be this device's account's. */
    private fun delete(call: Call): Reply {
        val account = state.accountOf(call.device) ?: return Reply.error(409, "account_unknown")
        val body = call.json ?: return Reply.badRequest
        if (body.str("account_number") != account.number) return Reply.error(403, "account_unknown") { put("account_id_last4", account.last4) }
        if (body.bool("preview")) return Reply.ok {
            put("preview", true)
            put("account_id_last4", account.last4)
            put("linked_devices", account.devices.size)
            put("active_subscriptions", 0)
        }
        val devices = account.devices.size
        state.delete(account)
        return Reply.ok { put("deleted", true); put("account_id_last4", account.last4); put("devices_released", devices) }
    }

    // --- devices -------------------------------------------------------------------------------

    /** `{"limit", "cursor"?, "q"?, "platforms"?, "sort"?}` (or empty: all): a page of the account's devices. */
    private fun devices(call: Call): Reply {
        val account = state.accountOf(call.device) ?: return Reply.error(409, "account_unknown")
        val body = call.json ?: return Reply.badRequest
        val q = body.str("q")?.trim()?.lowercase()
        val platforms = body.strings("platforms")
        var rows = account.devices.mapNotNull { state.devices[it] }.filter { d ->
            (q.isNullOrEmpty() || listOfNotNull(d.nickname, d.platform, d.hash).any { q in it.lowercase() }) &&
                (platforms.isEmpty() || d.platform in platforms)
        }
        rows = when (body.str("sort")) {
            "name" -> rows.sortedBy { (it.nickname ?: it.platform).lowercase() }
            "recent", "last_seen" -> rows.sortedByDescending { it.lastSeen }
            else -> rows.sortedBy { it.linkedAt ?: 0 }
        }
        val from = body.str("cursor")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = body.long("limit")?.toInt()?.coerceIn(1, 100) ?: rows.size.coerceAtLeast(1)
        val page = rows.drop(from).take(limit)
        return Reply.ok {
            putJsonArray("devices") { page.forEach { d -> addJsonObject { row(d) } } }
            if (from + page.size < rows.size) put("next_cursor", (from + page.size).toString())
            put("total", rows.size)
            put("removable", account.devices.size > 1)
            put("seats_used", account.devices.size)
            put("seats_max", account.seatsMax)
        }
    }

    private fun JsonObjectBuilder.row(d: Device) {
        put("device_pk_hash", d.hash)
        put("platform", d.platform)
        d.nickname?.let { put("nickname", it) }
        put("created_at", d.createdAt)
        d.linkedAt?.let { put("linked_at", it) }
        put("last_seen_day", day(d.lastSeen))
        put("confirmed", true)
        putJsonArray("quota") {}
    }

    /** `{"device", "nickname"}` for a device of the same account: the echo the app checks. */
    private fun rename(call: Call): Reply {
        val account = state.accountOf(call.device) ?: return Reply.error(409, "account_unknown")
        val body = call.json ?: return Reply.badRequest
        val target = body.str("device")?.let { state.devices[it] }?.takeIf { it.hash in account.devices }
            ?: return Reply.error(404, "device_unknown")
        val name = body.str("nickname")?.trim()?.takeIf { it.isNotEmpty() && it.length <= 40 } ?: return Reply.error(400, "bad_request", "nickname")
        target.nickname = name
        return Reply.ok { put("device_pk_hash", target.hash); put("nickname", name) }
    }

    /** `{"device_pk_hash", "account_number"?, "preview"?}`: frees another device's seat, a few times a day. */
    private fun remove(call: Call): Reply {
        val account = state.accountOf(call.device) ?: return Reply.error(409, "account_unknown")
        val body = call.json ?: return Reply.badRequest
        body.str("account_number")?.let { if (it != account.number) return Reply.error(403, "account_unknown") }
        val target = body.str("device_pk_hash")?.let { state.devices[it] }?.takeIf { it.hash in account.devices }
            ?: return Reply.error(404, "device_unknown")
        val now = now()
        if (account.removalDay != day(now)) { account.removalDay = day(now); account.removalsToday = 0 }
        val left = REMOVALS_PER_DAY - account.removalsToday
        if (left <= 0) return Reply.error(429, "seat_changes_limited") { put("retry_at", (day(now) + 1) * 86400) }
        val preview = body.bool("preview")
        if (!preview) {
            state.unlink(target)
            account.removalsToday++
        }
        return Reply.ok {
            put("removed", !preview)
            put("platform", target.platform)
            target.nickname?.let { put("nickname", it) }
            put("seats_used", account.devices.size)
            put("seats_max", account.seatsMax)
            put("removals_left_today", if (preview) left else left - 1)
        }
    }

    // --- number change and merge ---------------------------------------------------------------

    /** A new number held for fifteen minutes; nothing changes until the commit names it. */
    private fun numberPrepare(call: Call): Reply {
        val account = state.accountOf(call.device) ?: return Reply.error(409, "account_unknown")
        val number = state.newAccountNumber()
        account.pendingNumber = number
        account.pendingExpiresAt = now() + NUMBER_HOLD_S
        return Reply.ok {
            put("account_number", number)
            put("account_id_last4", number.takeLast(4))
            put("expires_at", account.pendingExpiresAt)
            put("devices", account.devices.size)
        }
    }

    /** `{"new_account_number"}`: the prepared number replaces the old; the account's devices get a notice. */
    private fun numberCommit(call: Call): Reply {
        val account = state.accountOf(call.device) ?: return Reply.error(409, "account_unknown")
        val number = call.json?.str("new_account_number") ?: return Reply.error(400, "bad_request", "new_account_number")
        if (number != account.pendingNumber) return Reply.error(409, "bad_request", "not_prepared")
        if (now() >= account.pendingExpiresAt) return Reply.error(410, "bad_request", "expired")
        account.number = number
        account.pendingNumber = null
        account.notices += buildJsonObject { put("code", "number_changed"); put("at", now()); put("account_id_last4", account.last4) }
        return Reply.ok {
            put("changed", true)
            put("account_id_last4", account.last4)
            put("devices", account.devices.size)
            put("subscriptions", 0)
        }
    }

    /** `{"from_account_number", "into_account_number"?, "preview"?}`: moves the devices over and closes the first. */
    private fun merge(call: Call): Reply {
        val body = call.json ?: return Reply.badRequest
        val from = state.account(body.str("from_account_number")) ?: return Reply.error(404, "account_unknown")
        val into = (body.str("into_account_number")?.let { state.account(it) ?: return Reply.error(404, "account_unknown") })
            ?: state.accountOf(call.device) ?: return Reply.error(409, "account_unknown")
        if (from.id == into.id) return Reply.error(409, "merge_refused", "same_account")
        val moving = from.devices.mapNotNull { state.devices[it] }
        if (into.devices.size + moving.size > into.seatsMax) {
            return Reply.error(409, "seat_limit") { put("seats_used", into.devices.size); put("seats_max", into.seatsMax) }
        }
        val preview = body.bool("preview")
        if (!preview) {
            moving.forEach { state.link(it, into) }
            state.delete(from)
        }
        return Reply.ok {
            put("merged", !preview)
            put("devices_moved", moving.size)
            put("subscriptions_moved", 0)
            put("into_account_id_last4", into.last4)
        }
    }

    companion object {
        const val PAIR_TTL_S = 600L
        const val NUMBER_HOLD_S = 900L
        const val REMOVALS_PER_DAY = 5
    }
}
