package com.seldafen.tunnel.identity

import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.ReasonCodeException
import com.seldafen.core.wire.Voucher
import com.seldafen.jni.FvpnIdentity
import com.seldafen.jni.SessionKeyPair
import com.seldafen.tunnel.ip.IpAsked
import com.seldafen.tunnel.mesh.MeshCredential
import com.seldafen.tunnel.mesh.MeshKeys
import com.seldafen.tunnel.mesh.MeshStore
import com.seldafen.tunnel.service.transportReason

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.text.Charsets

import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json

import timber.log.Timber

private val ISSUE_RESPONSE_JSON = Json { ignoreUnknownKeys = true }

/**
 * Parses the issue response. A non-200 status maps its error body to a reason code;
 * an undecodable body or one without `sigs`/`tags` is a bad request.
 */
fun parseIssueResponse(response: SentResponse): IssueResponseWire {
    if (response.status != 200) {
        throw ReasonCodeException(ReasonCode.fromErrorBody(response.body))
    }
    // Unknown keys are ignored, but any decode failure becomes CP_BAD_REQUEST.
    val wire = runCatching {
        ISSUE_RESPONSE_JSON.decodeFromString(IssueResponseWire.serializer(), response.body)
    }.getOrElse { throw ReasonCodeException(ReasonCode.CP_BAD_REQUEST) }
    if (wire.sigs.isEmpty() || wire.tags.isEmpty()) {
        throw ReasonCodeException(ReasonCode.CP_BAD_REQUEST)
    }
    return wire
}

/** Composes the issue request JSON; optional fields are only written when present. */
fun buildIssueBody(
    epochId: String,
    blinded: ByteArray,
    nonceHash: ByteArray,
    mesh: MeshKeys? = null,
    reportBlinded: List<String> = emptyList(),
    obsBlinded: String? = null,
    ccLabel: Boolean = false,
): ByteArray {
    // Each optional field carries its own leading comma, so any mix of them follows nonce_hash in
    // this fixed order.
    val meshField = mesh?.let {
        ",\"mesh\":{\"mesh_pk\":\"" + MeshStore.b64(it.meshPk) + "\",\"note_pk\":\"" +
            MeshStore.b64(it.notePk) + "\"}"
    } ?: ""
    val reportField = if (reportBlinded.isEmpty()) "" else
        ",\"report_blinded\":[" + reportBlinded.joinToString(",") { "\"" + it + "\"" } + "]"
    val obsField = obsBlinded?.let { ",\"obs_blinded\":\"" + it + "\"" } ?: ""
    val ccField = if (ccLabel) ",\"cc_label\":true" else ""
    // blinded and nonce_hash are sent as one-element arrays of hex strings.
    return ("{\"epoch_id\":\"" + epochId + "\",\"blinded\":[\"" + blinded.toHex() +
        "\"],\"nonce_hash\":[\"" + nonceHash.toHex() + "\"]" +
        meshField + reportField + obsField + ccField + "}").toByteArray(Charsets.UTF_8)
}

/** Hands the report key and signatures to [reportMinted] when report tags were carried. */
fun settleReport(
    carried: List<String>,
    parsed: IssueResponseWire,
    reportMinted: (String?, List<String>) -> Unit,
) {
    // Without carried report tags the callback never runs, even if the response holds report
    // signatures.
    if (carried.isEmpty()) return
    // Missing report_sigs reach the callback as an empty list; the key may still be null.
    val reportSigs = parsed.reportSigs ?: emptyList()
    reportMinted(parsed.reportKey, reportSigs)
    Timber.i("mint report_sigs=%d", reportSigs.size)
}

/** Settles the obs partner; failures are logged, not thrown. */
fun settleObs(obs: ObsAsk?, parsed: IssueResponseWire, body: String, nonceHash: ByteArray) {
    if (obs == null) return
    try {
        obs.settle(ObsAnswer(parsed.obsKey, parsed.obsSig, body, nonceHash))
    } catch (e: Exception) {
        Timber.w("mint obs settle failed: %s", e.javaClass.simpleName)
    }
}

/** Settles the ip-pool partner; cancellation propagates, other failures are logged. */
suspend fun settleIp(ip: IpAsked?, body: String) {
    if (ip == null) return
    try {
        ip.settle(body)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Timber.w("mint ip settle failed: %s", e.javaClass.simpleName)
    }
}

/** Returns the decoded mesh credential only if it names [keys]. */
fun meshCredentialFor(parsed: IssueResponseWire, keys: MeshKeys): ByteArray? {
    val meshCredential = parsed.meshCredential ?: return null
    // Undecodable base64 counts the same as no credential.
    val decoded = runCatching { MeshStore.unb64(meshCredential) }.getOrNull()
    return if (decoded != null && MeshCredential.names(decoded, keys)) decoded else null
}

/** Reuses the session key bound to [boundTo], else takes a [fresh] one. */
fun sessionKeyFor(
    boundTo: Voucher?,
    fresh: () -> SessionKeyPair = { FvpnIdentity.sessionKeyPair() },
): SessionKeyPair {
    if (boundTo != null) {
        return SessionKeyPair(boundTo.skPriv, boundTo.skPub)
    }
    return fresh()
}

/**
 * Success yields only result=ok; a failure adds its reason id, as in result=fail, reason=<id>.
 */
fun mintFields(failure: ReasonCode?): Map<String, String> {
    if (failure == null) {
        return mapOf("result" to "ok")
    }
    return mapOf("result" to "fail", "reason" to failure.id)
}

/** Runs [mint]; if it fails because the control plane is unreachable, waits [delayMs] and tries once more. */
@Throws(IOException::class)
suspend fun <T> mintRetryingUnreachable(delayMs: Long = 1000L, mint: suspend () -> T): T {
    try {
        return mint()
    } catch (e: IOException) {
        // Only an unreachable control plane earns the retry; every other IOException propagates at
        // once.
        if (transportReason(e) != ReasonCode.CP_UNREACHABLE) {
            throw e
        }
        delay(delayMs)
    }
    // The second attempt is not caught, so any failure from it, unreachable or not, reaches the
    // caller; there is never a third try.
    return mint()
}
