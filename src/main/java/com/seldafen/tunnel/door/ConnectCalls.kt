package com.seldafen.tunnel.door

import com.seldafen.core.wire.Voucher
import com.seldafen.tunnel.identity.toHex
import java.util.Base64

/** An all-zero tag marks an unbudgeted voucher: tag and budget are then left out of the request;
 *  otherwise the tag goes as hex with the budget beside it. */
fun bodyRequestOf(
    voucher: Voucher,
    location: String,
    plan: ConnectPlan,
    require: List<String>,
    meetEph: String?,
    routeManual: Boolean,
    exitPubkey: String? = null,
    smart: Boolean = false,
    label: Pair<String, String>? = null,
): BodyRequest {
    // Only a tag of exactly 16 zero bytes counts as unbudgeted; a zero tag of any other length is
    // still sent as hex with its budget.
    val noTag = voucher.tag.contentEquals(ByteArray(16))
    return BodyRequest(
        location = location,
        skPub = Base64.getEncoder().encodeToString(voucher.skPub),
        hops = plan.hops,
        tag = if (noTag) null else voucher.tag.toHex(),
        budgetBytes = if (noTag) null else voucher.budgetBytes,
        require = require,
        transitCc = plan.transitCc,
        caps = plan.caps,
        meetEph = meetEph,
        routeManual = routeManual,
        exitPubkey = exitPubkey,
        smart = smart,
        paintLocation = label?.first,
        paintLocationName = label?.second,
    )
}
