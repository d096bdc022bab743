package com.seldafen.tunnel.identity

import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.ReasonCodeException
import com.seldafen.core.wire.Tier
import com.seldafen.core.wire.Voucher
import com.seldafen.jni.FvpnBlinding
import com.seldafen.jni.ticketVerify
import com.seldafen.tunnel.door.EpochAnswer
import com.seldafen.tunnel.door.Registry
import com.seldafen.tunnel.ip.IpAsked
import com.seldafen.tunnel.mesh.MeshKeys
import com.seldafen.tunnel.net.NetSend
import timber.log.Timber
import java.security.SecureRandom
import java.util.concurrent.CancellationException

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
  private val reportMinted: (String, List<String>) -> Unit = { _, _ -> },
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
  private val onRemainingToday: (Int) -> Unit = {},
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
    FvpnBlinding.begin(
      epoch = epoch.id,
      sessionPublicKey = sessionKey.`public`,
      vNonce = vNonce,
      rootSpki = epoch.spki,
    ).use { blinding ->
      val builtIssueBody = buildIssueBody(
        epochId = epoch.id,
        blindedNonce = blinding.blinded,
        vNonceHash = blinding.nonceHash,
        mesh = mesh,
        reportBlindedHex = report,
        obsBlindedHex = obs?.blindedHex,
        obsCcLabel = obs?.ccLabel ?: false,
      )
      val issueAsk = ipAskOrNull(builtIssueBody)
      // A non-null ask replaces the built body entirely, encoded as UTF-8 bytes.
      val issueBody = issueAsk?.body?.toByteArray(Charsets.UTF_8) ?: builtIssueBody
      val machine = machineKey()
      val signer = ApiRequestSigner(key = machine, baseUrl = baseUrl)
      // A single send with no retry.
      var settled = false
      val wire: IssueResponseWire
      try {
        val catalog = catalogFetcher.cachedCatalog()
        val outcome = send.execute(
          catalog = catalog,
          signer = signer,
          method = "POST",
          path = ISSUE_PATH,
          body = issueBody,
          needsGateway = true,
        )
        val response = when (outcome) {
          is SendOutcome.Sent -> outcome.response
          is SendOutcome.Throttled -> throw ThrottledException(outcome.minWaitMs)
        }
        wire = parseIssueResponse(response)
        // This is set before settling, so a throw from settleObs or settleIp never also abandons
        // the ask. The ask is settled or abandoned, not both.
        settled = true
        // Settles the observability ask right after the response is parsed.
        settleObs(obs, wire, response.body, blinding.nonceHash)
        // Settles the relay IP ask against the response.
        settleIp(issueAsk, response.body)
      } finally {
        // An abandon failure is swallowed so it cannot mask the send or parse error already
        // propagating.
        if (!settled) {
          // The request failed or could not be parsed: release the observability ask.
          runCatching { obs?.abandon?.invoke() }
        }
      }
      // Persist the mesh credential issued for exactly these keys, if any.
      if (mesh != null) {
        // A credential is handed on only when the response holds one for exactly these keys.
        wire.meshCredentialFor(mesh)?.let { credential -> onMeshCredential(credential) }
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
        blindSig = hexToBytes(blindSig),
        rootSpki = epoch.spki,
      )
      // Re-verify OFFLINE before the token is ever used.
      if (!ticketVerify(
          ticket = ticket,
          epoch = epoch.id,
          sessionPublicKey = sessionKey.`public`,
          vNonce = vNonce,
          rootSpki = epoch.spki,
        )
      ) {
        // The ticket must verify against the same epoch, session key, nonce and root key that
        // began the blind.
        throw ReasonCodeException(ReasonCode.CP_TICKET_INVALID)
      }
      // issuedAtSec is taken after the response arrives, not when the request was sent.
      return Voucher(
        epoch = epoch.id,
        vNonce = vNonce,
        ticket = ticket,
        sessionPrivate = sessionKey.secret,
        sessionPublic = sessionKey.`public`,
        tier = tier,
        issuedAtSec = clock(),
        ticketTtlSec = wire.ticketTtl,
        serverBody = hexToBytes(tag),
        ticketBudgetBytes = wire.ticketBudgetBytes,
      )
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
