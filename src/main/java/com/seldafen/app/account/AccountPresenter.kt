package com.seldafen.app.account

import com.seldafen.app.R
import com.seldafen.app.billing.BillingRepository
import com.seldafen.app.connect.ReasonCopy
import com.seldafen.app.l10n.L10n
import com.seldafen.app.paywall.OfferGate
import com.seldafen.app.paywall.offerGate
import com.seldafen.app.registry.AppRegistry
import com.seldafen.core.state.BackupRouteFacts
import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.Tier
import java.util.Locale

/**
 * Pure Entitlement → AccountUiState presenter.
 */
object AccountPresenter {
  /** The tier the user has. PREMIUM and PRO read as the premium label; FREE and
   * an unknown tier read as the free label. UNKNOWN trust reads as the
   * "checking" label. */
  fun tierLabel(entitlement: Entitlement): String =
    if (entitlement.trust == TrustState.UNKNOWN) L10n.str(R.string.account_checking)
    else when (entitlement.tierOrNull) {
      // Every Tier value and null are listed, so this `when` needs no `else`, and a new Tier must
      // be mapped here before it compiles.
      Tier.PREMIUM, Tier.PRO -> L10n.str(R.string.account_tier_premium)
      Tier.FREE, null -> L10n.str(R.string.account_tier_free)
    }

  /** The blocked value → exactly one plain sentence. The suspended / cap
   * sentences reuse the `ReasonCopy` headline (CP_SUSPENDED /
   * CP_DATA_CAP_REACHED); billing has its own sentence; any other value reads as
   * the generic sentence. */
  fun blockedSentence(blocked: String?): String? = when (blocked) {
    // No blocked value gives no sentence. An unrecognized non-null value still gets the generic
    // sentence below.
    null -> null
    "suspended" -> ReasonCopy.of(ReasonCode.CP_SUSPENDED).headline
    "billing" -> L10n.str(R.string.account_blocked_billing)
    "cap" -> ReasonCopy.of(ReasonCode.CP_DATA_CAP_REACHED).headline
    else -> L10n.str(R.string.account_blocked_generic)
  }

  /** The plan section. `offerGate` decides the offer / restoring /
   * owned-elsewhere flags, a refused restore resolves its sentence through
   * `ReasonCopy`, the last failure shows only while trust is not FRESH, and the
   * name reuses `tierLabel`. */
  fun planSection(
    entitlement: Entitlement,
    lastFailure: ReasonCode?,
    restoreState: BillingRepository.Restore,
  ): PlanSection {
    // All three flags come from this one gate value, so at most one of offer, restoring and
    // owned-elsewhere is true.
    val gate = offerGate(entitlement, restoreState)
    return PlanSection(
      tierLabel(entitlement),
      entitlement.trust,
      blockedSentence(entitlement.snapshot?.blocked),
      gate == OfferGate.OFFER,
      gate == OfferGate.RESTORING,
      gate == OfferGate.OWNED_ELSEWHERE,
      (restoreState as? BillingRepository.Restore.Refused)
        ?.takeIf { gate == OfferGate.REFUSED }
        ?.let { ReasonCopy.of(it.code).headline },
      lastFailure?.takeIf { entitlement.trust != TrustState.FRESH }?.let { ReasonCopy.of(it) },
      entitlement.lastSuccessEpochSeconds,
    )
  }

  /** Every quota window, smallest cap first, with its used fraction, exhausted
   * flag and allowance pressure; a blocked-for-cap entitlement passes that fact
   * to the pressure. */
  fun quotaRows(entitlement: Entitlement): List<QuotaRow> {
    // Without a snapshot there are no windows to show, so the list is empty.
    val snapshot = entitlement.snapshot ?: return emptyList()
    val blockedForCap = snapshot.blocked == "cap"
    return snapshot.quota
      .sortedBy { it.capBytes }
      .map { window ->
        val remainingFraction =
          if (window.capBytes > 0) window.remainingBytes.toDouble() / window.capBytes.toDouble()
          else 0.0
        // The used fraction counts committed bytes and divides by a cap of at least 1, so a zero
        // cap cannot divide by zero. The result is clamped to 0..1: committed 750 of a 1000 cap
        // gives 0.75. Pressure uses the separate remaining fraction, which is 0 when the cap is
        // not positive.
        QuotaRow(
          window = window.window,
          movedBytes = window.movedBytes,
          heldBytes = window.heldBytes,
          capBytes = window.capBytes,
          displayFraction = (window.committedBytes.toDouble() / window.capBytes.coerceAtLeast(1).toDouble())
            .coerceIn(0.0, 1.0),
          isExhausted = window.isExhausted,
          pressure = AppRegistry.allowancePressure(remainingFraction, spent = blockedForCap),
        )
      }
  }

  /** Remaining connections, or the wait until the next one when none remain
   * ([Entitlement.ticketWaitSeconds]; the clock enters only as the explicit
   * parameter). Null while trust is UNKNOWN, before the ticket count is known,
   * and for an entitled snapshot that still has tickets left. */
  fun connectionsSection(entitlement: Entitlement, nowEpochSeconds: Long): ConnectionsSection? {
    // The checks run in order: unknown trust, then an unknown ticket count, then an entitled
    // snapshot with tickets left. Each one hides the section.
    if (entitlement.trust == TrustState.UNKNOWN) return null
    val remaining = entitlement.ticketsRemaining ?: return null
    if (entitlement.snapshot?.entitled == true && remaining > 0) return null
    // A positive count shows the count. Zero or fewer shows only the wait until the next ticket.
    return if (remaining > 0)
      ConnectionsSection(remaining, null)
    else
      ConnectionsSection(null, entitlement.ticketWaitSeconds(nowEpochSeconds))
  }

  /** The only backup-route upgrade plan that can be sold. */
  private const val SELLABLE_UPGRADE_PLAN = "premium"

  /** The backup route row. Shown for a metered route, or for an unmetered "ok"
   * route on the FREE tier; states other than "ok" / "exhausted" show nothing.
   * An exhausted route counts as fully used. The upgrade affordance renders
   * only when the route is exhausted and [backupUpgradeButton] allows it for
   * [offersUpgrade]. */
  fun backupRoute(
    entitlement: Entitlement,
    offersUpgrade: Boolean = entitlement.offersUpgrade(),
  ): BackupRouteRow? {
    if (entitlement.trust == TrustState.UNKNOWN) return null
    val backup = entitlement.snapshot?.carrier ?: return null
    // An unmetered route is shown only when it is "ok" and the tier is FREE. Every other unmetered
    // route is hidden.
    if (!backup.metered && !(backup.state == "ok" && entitlement.tierOrNull == Tier.FREE))
      return null
    // An unrecognized state returns null from the whole function, not just from this `when`.
    val isExhausted = when (backup.state) { "ok" -> false; "exhausted" -> true; else -> return null }
    // For example, 300 of 1000 bytes used gives 0.3. A non-positive allowance reads as 0.0 and an
    // exhausted route reads as 1.0.
    val usedFraction = when {
      isExhausted -> 1.0
      backup.allowanceBytes > 0L ->
        (backup.usedBytes.toDouble() / backup.allowanceBytes.toDouble()).coerceIn(0.0, 1.0)
      else -> 0.0
    }
    val upgrade = backupUpgrade(backup)
    return BackupRouteRow(
      usedBytes = backup.usedBytes,
      allowanceBytes = backup.allowanceBytes,
      resetsAt = backup.resetsAt,
      displayFraction = usedFraction,
      isExhausted = isExhausted,
      pressure = AppRegistry.allowancePressure(1.0 - usedFraction, spent = isExhausted),
      offersUpgrade = isExhausted && backupUpgradeButton(upgrade, offersUpgrade),
      isLow = backupLow(backup),
      upgrade = upgrade,
    )
  }

  /** Whether the registry's backup-route answer for this carrier is low; the
   * clock is an explicit epoch-seconds parameter. */
  private fun backupLow(c: CarrierWire, nowS: Long = System.currentTimeMillis() / 1000): Boolean =
    AppRegistry.backupRoute(
      BackupRouteFacts(
        nowS = nowS,
        state = c.state,
        allowanceBytes = c.allowanceBytes,
        usedBytes = c.usedBytes,
        userAllows = true,
      ),
    )?.low == true

  /** Wire `CarrierUpgradeWire` → the structured fact the composable lays out —
   * null when the wire upgrade is absent; an empty plan or a non-positive
   * allowance counts as absent. `sellable` is derived here from the sellable
   * plan. */
  fun backupUpgrade(carrier: CarrierWire?): BackupUpgrade? {
    // An upgrade with an empty plan or a non-positive allowance is treated as if the wire sent
    // none.
    val up = carrier?.upgrade?.takeIf { it.plan.isNotEmpty() && it.allowanceBytes > 0 }
        ?: return null
    // `sellable` is true only when the plan exactly equals "premium".
    return BackupUpgrade(
      plan = up.plan,
      allowanceBytes = up.allowanceBytes,
      sellable = up.plan == SELLABLE_UPGRADE_PLAN,
    )
  }

  /** The backup-route upgrade button's rule: shown only when an upgrade is
   * offered and the upgrade is either unknown or sellable. Exhaustion is
   * checked by the caller. */
  fun backupUpgradeButton(upgrade: BackupUpgrade?, offersUpgrade: Boolean): Boolean =
    offersUpgrade && (upgrade == null || upgrade.sellable)

  /** The account notices, kept and worded; the "number changed" sentence
   * carries the formatted notice date. Codes outside the mapped set are
   * dropped. */
  fun notices(entitlement: Entitlement): List<NoticeUi> {
    val snapshot = entitlement.snapshot
    val raw = snapshot?.notices.orEmpty()
    // `mapNotNull` drops unmapped codes and keeps the rest in wire order.
    return raw.mapNotNull { notice ->
      val text = when (notice.code) {
        "number_changed" -> L10n.str(R.string.account_notice_numberChanged, formatNoticeDate(notice.at))
        "subscription_moved_in"  -> L10n.str(R.string.account_notice_subscriptionMovedIn)
        "subscription_moved_out" -> L10n.str(R.string.account_notice_subscriptionMovedOut)
        "account_merged"  -> L10n.str(R.string.account_notice_accountMerged)
        "device_removed"  -> L10n.str(R.string.account_notice_deviceRemoved)
        "device_joined"   -> L10n.str(R.string.account_notice_deviceJoined)
        "seat_removed"    -> L10n.str(R.string.account_notice_seatRemoved)
        else -> null
      }
      text?.let { NoticeUi(notice.code, notice.at, it) }
    }
  }

  /** Each store subscription as a row: vendor, tier word, state, manage link,
   * access end and renewal flag. The "pro" tier reads as the premium label; any
   * other tier capitalizes its first letter. */
  fun subscriptionRows(entitlement: Entitlement): List<SubscriptionRowUi> =
    entitlement.snapshot?.subscriptions.orEmpty().map { s ->
      val tierWord =
        if (s.tier == "pro") L10n.str(R.string.account_tier_premium)
        else s.tier.replaceFirstChar { it.uppercase() }
      // The raw state and vendor strings pass through unchanged. Only the tier word is localized.
      SubscriptionRowUi(s.vendor, tierWord, s.state, s.manageUrl, s.accessEndsAt, s.renews)
    }

  /** Composes the whole account screen state. The backup-route upgrade is
   * offered only when the offer gate says OFFER. */
  fun present(
    entitlement: Entitlement,
    lastFailure: ReasonCode?,
    accountNumber: String?,
    nowEpochSeconds: Long,
    restoreState: BillingRepository.Restore,
  ): AccountUiState {
    val snapshotAccount = entitlement.snapshot?.account
    // When the snapshot has an account, its `linked` flag decides. Otherwise a locally known
    // account number counts as acknowledged.
    val serverAcked = snapshotAccount?.linked ?: (accountNumber != null)
    val payingTwice = entitlement.snapshot?.payingTwice == true
    return AccountUiState(
      plan = planSection(entitlement, lastFailure, restoreState),
      quota = quotaRows(entitlement),
      connections = connectionsSection(entitlement, nowEpochSeconds = nowEpochSeconds),
      subscriptions = subscriptionRows(entitlement),
      linked = serverAcked,
      // The server's answer wins; the locally-known number is the fallback.
      accountLast4 = snapshotAccount?.accountIdLast4
        ?: accountNumber?.let(AccountNumber::last4),
      maskedNumber = accountNumber?.let(AccountNumber::masked),
      removable = serverAcked,
      numberChange = serverAcked,
      payingTwice = payingTwice,
      notices = notices(entitlement),
      backupRoute = backupRoute(entitlement, offersUpgrade = offerGate(entitlement, restoreState) == OfferGate.OFFER),
    )
  }
}

/** Backup-route byte counts for display: whole gigabytes read as "N GB", counts
 * under 1 KB in bytes, everything else scaled to one decimal with a trailing
 * ".0" dropped. */
fun formatBackupBytes(bytes: Long): String {
  // Exact multiples of 1 GB short-circuit, so 2_147_483_648 reads "2 GB". This check runs before
  // the under-1 KB check.
  if (bytes >= 1_073_741_824L && bytes % 1_073_741_824L == 0L) return "${bytes / 1_073_741_824L} GB"
  if (bytes < 1024L) return "$bytes B"
  val units = listOf("KB", "MB", "GB", "TB")
  var value = bytes.toDouble()
  var unit = -1
  // Scaling stops at TB. For example, 1_572_864 becomes 1536 KB, then 1.5, giving "1.5 MB".
  while (value >= 1024.0 && unit < units.lastIndex) {
    value /= 1024
    unit++
  }
  // A trailing ".0" is dropped, so 1_048_576 reads "1 MB" rather than "1.0 MB".
  return String.format(Locale.ROOT, "%.1f %s", value, units[unit.coerceAtLeast(0)]).replace(".0 ", " ")
}
