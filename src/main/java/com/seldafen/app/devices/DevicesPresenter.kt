package com.seldafen.app.devices

import com.seldafen.app.account.AccountNumber
import com.seldafen.app.registry.AppRegistry
import com.seldafen.app.registry.SeatFacts
import com.seldafen.tunnel.door.AppCall
import java.util.HashSet

/**
 * The Devices screen's decisions (no state): the honesty markers, the
 * row→seat advice pairing, the exit-only mesh lookup, the search gate and the
 * removal advice + its reason note.
 *
 *  - [rowByMeshAddr] joins a mesh exit's addr4 to a *remote* roster row
 *    (this-device is never the exit to itself).
 *  - [removalAdvice] is a *suggestion* only; the door returns the 3-state
 *    `true`/`false`/absent, and the note for each state comes from [removalNote].
 */
object DevicesPresenter {

    /** The list's scale boundary: the search field shows once the account has
     *  more than this many devices. */
    const val SEARCH_THRESHOLD = 8

    /** The mesh session's `addr4` → the remote roster row that owns it.
     *  This-device is excluded. Empty addr → null. */
    fun rowByMeshAddr(rows: List<DeviceRow>, addr: String): DeviceRow? {
        // An empty addr would otherwise match any remote row whose mesh addr4 is also empty, so it
        // is rejected before the search.
        if (addr.isEmpty()) return null
        // This device is skipped because it is never its own exit. If two remote rows carry the
        // same addr4, the first in list order wins.
        return rows.firstOrNull { !it.isThisDevice && it.mesh?.addr4 == addr }
    }

    /** The wire rows → display rows. The honesty classifier: this-device +
     *  locally connected = live statement; a reported last-seen day = recorded;
     *  everything else = unknown. */
    fun rows(
        wire: List<DeviceRowWire>,
        ownDeviceHash: String?,
        ownDeviceLocallyConnected: Boolean,
    ): List<DeviceRow> =
        wire.map { w ->
            val ownPair = ownDeviceHash != null && w.devicePkHash == ownDeviceHash
            // Order matters here. A live local connection on this device outranks a reported day.
            // This device without a local connection falls through to REPORTED or UNKNOWN like any
            // other row.
            val honesty = when {
                ownPair && ownDeviceLocallyConnected -> DeviceHonesty.LOCALLY_CONNECTED
                w.lastSeenDay != null -> DeviceHonesty.REPORTED
                else -> DeviceHonesty.UNKNOWN
            }
            // With a null ownDeviceHash no row is marked as this device, so advise() then passes a
            // null thisDevice seat.
            DeviceRow(
                devicePkHash = w.devicePkHash,
                platform = w.platform,
                nickname = w.nickname,
                createdAt = w.createdAt,
                lastSeenDay = w.lastSeenDay,
                isThisDevice = ownPair,
                honesty = honesty,
                exitStatus = remoteExitStatus(w.desiredLocation, w.confirmed, w.appliedCode),
                quota = w.quota,
                blocked = w.blocked,
                mesh = w.mesh,
                linkedAt = w.linkedAt,
            )
        }

    /** The seat-free suggestion: the `app.device_removal_advice` door over the
     *  selected seat vs this-device's seat. Returns YES / NO /
     *  [RemovalAdvice.UNKNOWN] only; a malformed number is treated as no number. */
    fun removalAdvice(
        target: DeviceRow,
        rows: List<DeviceRow>,
        typedNumber: String = "",
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
        door: (String) -> String? = { AppCall.call("app.device_removal_advice", it) },
    ): RemovalAdvice {
        // A blank entry counts as no number, not a bad one. Either way the flag is false and the
        // door is still consulted.
        val numberWellFormed = typedNumber.isNotBlank() && AccountNumber.isValid(typedNumber)
        return advise(target, rows, numberWellFormed, nowEpochSeconds, door)
    }

    /** The same suggestion with the account number taken as well-formed. */
    fun removalAdviceWithNumber(
        target: DeviceRow,
        rows: List<DeviceRow>,
        nowEpochSeconds: Long = System.currentTimeMillis() / 1000,
        door: (String) -> String? = { AppCall.call("app.device_removal_advice", it) },
    ): RemovalAdvice = advise(target, rows, numberWellFormed = true, nowEpochSeconds, door)

    /** One computation, both callers: this-device's row vs the target seat,
     *  through the app-registry door. */
    private fun advise(
        target: DeviceRow,
        rows: List<DeviceRow>,
        numberWellFormed: Boolean,
        nowS: Long,
        door: (String) -> String?,
    ): RemovalAdvice = when (
        AppRegistry.deviceRemovalAdvice(
            target = SeatFacts(target.linkedAt, target.lastSeenDay),
            mine = rows.firstOrNull { it.isThisDevice }
                ?.let { SeatFacts(it.linkedAt, it.lastSeenDay) },
            numberWellFormed = numberWellFormed,
            nowS = nowS,
            door = door,
        )
    ) {
        // The registry answer is three-state, and each state maps to exactly one advice value.
        true -> RemovalAdvice.YES
        false -> RemovalAdvice.NO
        // An absent answer becomes UNKNOWN, never NO, so the note can say the advice is unknown
        // rather than negative.
        null -> RemovalAdvice.UNKNOWN
    }

    /** The reason note for a suggestion + the number's relevance. */
    fun removalNote(advice: RemovalAdvice, numberCouldHelp: Boolean): RemovalNote =
        when (advice) {
            RemovalAdvice.YES -> RemovalNote.NONE
            RemovalAdvice.UNKNOWN -> RemovalNote.UNKNOWN_ADVICE
            // Only NO carries a choice of note: either the number could still help, or seniority
            // already decided with the number in hand.
            RemovalAdvice.NO ->
                if (numberCouldHelp) RemovalNote.NUMBER_COULD_HELP
                else RemovalNote.SENIORITY_WITH_NUMBER
        }

    /** Type-ahead over the FIXED known-platform set: the tokens whose label
     *  matches the typed text case-insensitively. Fewer than two typed
     *  characters → no suggestions. */
    fun platformTokens(typed: String): List<String> {
        // Surrounding spaces don't count toward the two-character minimum, so " a " gives no
        // suggestions. "Ma" and "ma" match the same labels.
        val needle = typed.trim().lowercase()
        if (needle.length < 2) return emptyList()
        return KNOWN_PLATFORMS.filter { platformLabel(it).lowercase().contains(needle) }
    }

    /** Append a load-more page, dropping rows already shown (`device_pk_hash` is
     *  the identity) and keeping the server order otherwise. */
    fun mergePage(shown: List<DeviceRow>, next: List<DeviceRow>): List<DeviceRow> {
        // Seeded with every shown hash, so overlap between pages is dropped without touching or
        // reordering the shown rows.
        val seen = HashSet<String>()
        shown.forEach { seen += it.devicePkHash }
        // add() returns false for a hash already seen. This drops duplicates inside the next page
        // too, e.g. shown [A,B] and next [B,C,C] give [A,B,C].
        return shown + next.filter { seen.add(it.devicePkHash) }
    }

    /** The list's answer first, the me answer as the fallback, otherwise not
     *  removable. */
    fun removable(listAnswer: Boolean?, meAnswer: Boolean?): Boolean =
        listAnswer ?: meAnswer ?: false

    /** The search field shows for a scaled account, a non-empty query, or
     *  while more pages remain. */
    fun showsSearch(total: Int?, hasMore: Boolean, query: String): Boolean =
        query.isNotEmpty() || hasMore || (total ?: 0) > SEARCH_THRESHOLD

    /** Nickname validity by the registry's nickname rule. */
    fun isValidNickname(nickname: String): Boolean = AppRegistry.nicknameCheck(nickname).ok

    /** used > max. */
    fun isOverLimit(used: Long, max: Long): Boolean = used > max
}
