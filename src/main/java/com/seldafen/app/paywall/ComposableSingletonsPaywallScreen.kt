package com.seldafen.app.paywall

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

/**
 * Backing object holding the static Compose lambdas used by PaywallScreen.
 *
 * This class is not intended to be used directly.
 */
object ComposableSingletonsPaywallScreen {
  /**
   * Each entry is one shared lambda instance, so a screen that passes it as slot content gets the
   * same object on every recomposition instead of a new allocation; the bodies capture no state.
   */
  internal val doneLabel: @Composable() (RowScope.() -> Unit) = {
    // stringResource reads from the current configuration, so the label follows a locale change on
    // the next recomposition.
    Text(text = stringResource(id = R.string.paywall_action_done))
  }

  internal val notNowLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_action_not_now))
  }

  /**
   * This is the only entry without a RowScope receiver. It fits a plain () -> Unit slot, not row
   * content such as a button body.
   */
  internal val goPremiumTitle: @Composable() (() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_title_go_premium))
  }

  internal val closeLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_close))
  }

  internal val haveAccountLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_action_have_account))
  }

  internal val checkAgainLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id =
        R.string.paywall_action_check_again))
  }

  internal val signInExistingLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_signin_existing))
  }

  internal val haveAccountLabelAgain: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_action_have_account))
  }

  internal val manageSubscriptionLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id =
        R.string.paywall_action_manage_subscription))
  }

  internal val contactSupportLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_contact_support))
  }

  internal val notNowLabelAgain: @Composable() (RowScope.() -> Unit) = {
    // This shows the same string as two other entries, yet it stays a distinct instance. Each
    // call site keeps its own lambda.
    Text(text = stringResource(id = R.string.paywall_action_not_now))
  }

  internal val planSheetManageLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id =
        R.string.paywall_action_manage_subscription))
  }

  internal val notNowLabelThird: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_action_not_now))
  }

  internal val retryLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_action_retry))
  }

  internal val nothingToSellRetryLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_action_retry))
  }

  internal val contactSupportLabelAgain: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_contact_support))
  }

  internal val manageInPlayLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_manage_in_play))
  }

  internal val termsLabel: @Composable() (RowScope.() -> Unit) = {
    // The text comes from the tv_account_ resources, not a paywall_ one, so an edit to those
    // strings shows here as well.
    Text(text = stringResource(id = R.string.tv_account_terms))
  }

  internal val privacyLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.tv_account_privacy))
  }
}
