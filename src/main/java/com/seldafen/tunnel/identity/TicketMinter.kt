package com.seldafen.tunnel.identity

import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.ReasonCodeException
import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.Voucher
import com.seldafen.jni.FvpnBlinding
import com.seldafen.jni.FvpnIdentity
import com.seldafen.jni.SessionKeyPair
import com.seldafen.jni.ticketVerify
import com.seldafen.tunnel.door.EpochAnswer
import com.seldafen.tunnel.door.Registry
import com.seldafen.tunnel.ip.IpAsked
import com.seldafen.tunnel.mesh.MeshCredential
import com.seldafen.tunnel.mesh.MeshKeys
import com.seldafen.tunnel.mesh.MeshStore
import com.seldafen.tunnel.net.NetSend
import com.seldafen.tunnel.service.transportReason
import java.io.IOException
import java.security.SecureRandom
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

/**
 * The blinded-issuance client. Picks an epoch from the verified catalog, begins a
 * blind against it, delivers the issuance request via [send], unblinds the
 * response, and verifies the resulting ticket before it is ever used.
 */
class TicketMinter(
  private val machineKey: suspend () -> MachineKey,
  private val catalogFetcher: CatalogFetcher,
  private val send: NetSend,
  private val baseUrl: String,
  private val clock: () -> Long = { System.currentTimeMillis() / 1_000 },
  private val random: SecureRandom = SecureRandom(),
  /** The mesh keys to request a mesh credential for, or `null` to request none. */
  private val meshKeys: suspend () -> MeshKeys? = { null },
  /** Receives the mesh credential issued for this mint's [meshKeys]. */
  private val onMeshCredential: suspend (ByteArray) -> Unit = {},
  /** Returns the blinded report values to carry on this mint for the given count. */
  private val reportBlinded: (Int) -> List<String> = { emptyList() },
  /** Settles the minted reports on a verified issuance. */
  private val reportMinted: (String?, List<String>) -> Unit = { _, _ -> },
  /**
   * The optional observability blinded ask: when non-null it is sent with the
   * issuance, settled on a parsed response, and abandoned otherwise.
   */
  private val obsAsk: suspend () -> ObsAsk? = { null },
  /** Selects the mint epoch for a tier at a given time from the verified catalog. */
  private val epochRule: (VerifiedCatalog, Tier, Long) -> EpochAnswer? = { d, tier, now ->
    Registry.mintEpoch(d.document, d.signature, tier, now)
  },
  /** Receives the remaining-today count from the mint response. */
  private val onRemainingToday: (Int?) -> Unit = {},
  /**
   * The relay IP ask for the issue body. Returns the ask (whose body replaces the
   * built one) or `null` to send the built body untouched.
   */
  private val ipAsk: suspend (body: String) -> IpAsked? = { null },
) {

  /**
   * Mints a voucher for [tier], optionally bound to the resident voucher
   * [boundTo]. When the gateway reports an unknown epoch, the epochs are fetched
   * fresh and the mint is attempted once more.
   */
  suspend fun mint(tier: Tier, boundTo: Voucher? = null): Voucher {
    // Only a CP_EPOCH_UNKNOWN failure is retried, and only once. A failure of the second attempt
    // is rethrown by getOrThrow, as is every other failure of the first.
    val epoch = selectEpoch(tier, forceFreshEpochs = false)
    return runCatching { attempt(tier = tier, epoch = epoch, boundTo = boundTo) }
      .recoverCatching { e ->
        // An epoch the gateway no longer knows skips the cached epochs and
        // retries once against freshly fetched ones; any other failure is terminal.
        if (e is ReasonCodeException && e.code == ReasonCode.CP_EPOCH_UNKNOWN) {
          // The cache is bypassed here, so the retry cannot pick the epoch the gateway just
          // rejected from stale cached data.
          val fresh = selectEpoch(tier, forceFreshEpochs = true)
          attempt(tier = tier, epoch = fresh, boundTo = boundTo)
        } else {
          throw e
        }
      }
      .getOrThrow()
  }

  private suspend fun selectEpoch(tier: Tier, forceFreshEpochs: Boolean): EpochEntry {
    // Cached epochs are tried first. When they yield no epoch for the tier, a remote fetch
    // follows. A null fetch or no matching epoch ends in CP_EPOCH_UNKNOWN.
    val preflight = if (forceFreshEpochs) null else catalogFetcher.cachedEpochs()
    val first: EpochEntry?
    if (preflight == null) {
      val remote = catalogFetcher.fetchEpochs()
        ?: throw ReasonCodeException(ReasonCode.CP_EPOCH_UNKNOWN)
      first = pickEpoch(document = remote, tier = tier)
      return first ?: throw ReasonCodeException(ReasonCode.CP_EPOCH_UNKNOWN)
    }
    first = pickEpoch(document = preflight, tier = tier)
    if (first != null) return first
    val remote = catalogFetcher.fetchEpochs()
      ?: throw ReasonCodeException(ReasonCode.CP_EPOCH_UNKNOWN)
    return pickEpoch(document = remote, tier = tier)
      ?: throw ReasonCodeException(ReasonCode.CP_EPOCH_UNKNOWN)
  }

  // The clock is read on each pick, so a cached and a fetched pick may be judged at different
  // times.
  private fun pickEpoch(document: VerifiedCatalog, tier: Tier): EpochEntry? =
    epochRule(document, tier, clock())?.epoch

  private suspend fun attempt(tier: Tier, epoch: EpochEntry, boundTo: Voucher?): Voucher {
    val sessionKey = sessionKeyFor(boundTo)
    // A fresh per-mint nonce.
    val vNonce = ByteArray(NONCE_LEN).also { random.nextBytes(it) }
    val mesh = meshKeys()

    // This mint's report blinds and the optional observability ask.
    val report = reportBlinded(1)
    val obs = obsAsk()

    // The observability ask is abandoned on every exit before the issue response
    // has been parsed. The blinding session spans begin→finalize→verify so the
    // request secret stays native.
    var settled = false
    try {
      FvpnBlinding.begin(
        epochId = epoch.id,
        sessionPublicKey = sessionKey.`public`,
        nonce = vNonce,
        spki = epoch.spki,
      ).use { blinding ->
        val builtIssueBody = buildIssueBody(
          epochId = epoch.id,
          blinded = blinding.blinded,
          nonceHash = blinding.nonceHash,
          mesh = mesh,
          reportBlinded = report,
          obsBlinded = obs?.blindedHex,
          ccLabel = obs?.ccLabel ?: false,
        )
        val issueAsk = ipAskOrNull(builtIssueBody)
        // A non-null ask replaces the built body entirely, encoded as UTF-8 bytes.
        val issueBody = issueAsk?.body?.toByteArray(Charsets.UTF_8) ?: builtIssueBody
        val machine = machineKey()
        val signer = ApiRequestSigner(key = machine, baseUrl = baseUrl)
        // A single send with no retry.
        val catalog = catalogFetcher.cachedCatalog()
        val outcome = send.execute(
          catalog = catalog,
          sender = signer,
          method = "POST",
          path = ISSUE_PATH,
          body = issueBody,
          withDevice = true,
        )
        val response = when (outcome) {
          is SendOutcome.Sent -> outcome.response
          is SendOutcome.Throttled -> throw ThrottledException(outcome.minWaitMs)
        }
        val wire = parseIssueResponse(response)
        // This is set before settling, so a throw from settleObs or settleIp never also abandons
        // the ask. The ask is settled or abandoned, not both.
        settled = true
        // Settles the observability ask right after the response is parsed.
        settleObs(obs, wire, response.body, blinding.nonceHash)
        // Settles the relay IP ask against the response.
        settleIp(issueAsk, response.body)
        // Persist the mesh credential issued for exactly these keys, if any.
        if (mesh != null) {
          // A credential is handed on only when the response holds one for exactly these keys.
          meshCredentialFor(wire, mesh)?.let { credential -> onMeshCredential(credential) }
        }
        // Settle this mint's report blinds once the issuance returned.
        settleReport(report, wire, reportMinted)
        // The report settlement and remaining count are delivered before the ticket is verified, so
        // they happen even if verification below throws.
        onRemainingToday(wire.remainingToday)
        // Only the first signature and tag are used. An empty list throws NoSuchElementException
        // here.
        val blindSig = wire.sigs.first()
        val tag = wire.tags.first()
        val ticket = blinding.finalizeTicket(
          blindSignature = hexToBytes(blindSig),
          spki = epoch.spki,
        )
        // Re-verify OFFLINE before the token is ever used.
        if (!ticketVerify(
            signature = ticket,
            epochId = epoch.id,
            sessionPublicKey = sessionKey.`public`,
            nonce = vNonce,
            spki = epoch.spki,
          )
        ) {
          // The ticket must verify against the same epoch, session key, nonce and root key that
          // began the blind.
          throw ReasonCodeException(ReasonCode.CP_TICKET_INVALID)
        }
        // mintedAt is taken after the response arrives, not when the request was sent.
        return Voucher(
          epochID = epoch.id,
          nonce = vNonce,
          sig = ticket,
          skPriv = sessionKey.secret,
          skPub = sessionKey.`public`,
          tier = tier,
          mintedAt = clock(),
          ttlSecs = wire.ticketTtl,
          tag = hexToBytes(tag),
          budgetBytes = wire.ticketBudgetBytes,
        )
      }
    } finally {
      // Any exit before the response is parsed, including a failed send and cancellation,
      // releases the observability ask. An abandon failure is swallowed so it cannot mask the
      // error already propagating.
      if (!settled) {
        runCatching { obs?.abandon?.invoke() }
      }
    }
  }

  /** Asks for the relay IP blind; any failure other than cancellation is logged and yields `null`. */
  private suspend fun ipAskOrNull(built: ByteArray): IpAsked? = try {
    ipAsk(built.decodeToString())
  } catch (e: CancellationException) {
    // Cancellation is rethrown so the coroutine still stops, and is never turned into a null ask.
    throw e
  } catch (e: Exception) {
    Timber.w("mint ip ask failed: %s", e.javaClass.simpleName)
    null
  }

  private companion object {
    const val ISSUE_PATH = "/v1/tokens/issue"
    /**
     * 16 random bytes (128 bits) per mint.
     */
    const val NONCE_LEN = 16
  }
}
