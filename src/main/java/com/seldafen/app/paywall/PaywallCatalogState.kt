package com.seldafen.app.paywall

import com.seldafen.app.connect.ReasonCopy
import com.seldafen.core.wire.ReasonCode

/**
 * The paywall's state domain. Every terminal outcome the paywall renders, including the refused ones,
 * is a case here.
 */
sealed interface PaywallCatalogState {
  /** The catalogue has not resolved yet. */
  data object Loading : PaywallCatalogState

  /**
   * The ladder this account sees, in display order. [focal] is the rung that is visibly marked, if any.
   *
   * [obfuscatedAccountId] is the account id handed to the billing rail.
   */
  data class Ready(
    val rungs: List<PaywallRung>,
    val focal: PaywallRung?,
    val obfuscatedAccountId: String,
  ) : PaywallCatalogState

  /** A restore is running. */
  data object Restoring : PaywallCatalogState

  /** The user has already paid. */
  data object Bought : PaywallCatalogState

  /** There is nothing to sell; each case names why. */
  sealed interface NothingToSell : PaywallCatalogState {
    /** Play's billing client is not available. */
    data object BillingUnavailable : NothingToSell

    /** No products are configured to sell. */
    data object NoProductsConfigured : NothingToSell

    /** The rail cannot be offered to this account; the [entry] carries the copy that says why. */
    data class RailUnavailable(val entry: ReasonCopy.Entry) : NothingToSell

    /** The billing rail refused; the [ReasonCode] says why. */
    data class PurchaseRefused(
      val code: ReasonCode,
    ) : NothingToSell
  }
}
