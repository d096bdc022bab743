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
  internal val `lambda$-10393988`: @Composable() (RowScope.() -> Unit) = {
    // stringResource reads from the current configuration, so the label follows a locale change on
    // the next recomposition.
    Text(text = stringResource(id = R.string.paywall_action_done))
  }

  internal val `lambda$-1152791061`: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_action_not_now))
  }

  /**
   * This is the only entry without a RowScope receiver. It fits a plain () -> Unit slot, not row
   * content such as a button body.
   */
  internal val `lambda$-152329938`: @Composable() (() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_title_go_premium))
  }

  internal val `lambda$648025901`: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_close))
  }

  internal val `lambda$607985218`: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_action_have_account))
  }

  internal val `lambda$-1523878816`: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id =
        R.string.paywall_action_check_again))
  }

  internal val `lambda$815289431`: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_signin_existing))
  }

  internal val `lambda$-151667671`: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_action_have_account))
  }

  internal val `lambda$1449931863`: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id =
        R.string.paywall_action_manage_subscription))
  }

  internal val `lambda$-320655015`: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_contact_support))
  }

  internal val `lambda$-1165079163`: @Composable() (RowScope.() -> Unit) = {
    // This shows the same string as two other entries, yet it stays a distinct instance. Each
    // call site keeps its own lambda.
    Text(text = stringResource(id = R.string.paywall_action_not_now))
  }

  internal val `lambda$-591180146`: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id =
        R.string.paywall_action_manage_subscription))
  }

  internal val `lambda$190023186`: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_action_not_now))
  }

  internal val `lambda$901033351`: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_action_retry))
  }

  internal val `lambda$1200268462`: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_action_retry))
  }

  internal val `lambda$-1814139326`: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_contact_support))
  }

  internal val `lambda$-1148087047`: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_manage_in_play))
  }

  internal val `lambda$-1715848477`: @Composable() (RowScope.() -> Unit) = {
    // The text comes from the tv_account_ resources, not a paywall_ one, so an edit to those
    // strings shows here as well.
    Text(text = stringResource(id = R.string.tv_account_terms))
  }

  internal val `lambda$724498906`: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.tv_account_privacy))
  }
}
