/*
 * Holds prebuilt composable lambdas, each emitting a single Text whose string is looked up with
 * stringResource when the lambda runs during composition, so the label follows the current locale
 * and configuration. All entries take a RowScope receiver, the shape a Row-based slot such as
 * button content expects. No entry reads or writes shared state; they differ only in the resource
 * id they resolve.
 */
package com.seldafen.app.paywall

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

/**
 * Backing object holding the static Compose lambdas used by WebCheckoutPane.
 *
 * This class is not intended to be used directly.
 */
object ComposableSingletonsWebCheckoutPane {
  /**
   * This follows the same pattern as the paywall screen: one shared instance per label.
   */
  internal val continueToCheckoutLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_web_cta))
  }

  internal val signInExistingLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_signin_existing))
  }

  internal val createAccountLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id =
        R.string.paywall_web_create_account))
  }

  /**
   * Shows the same paywall_signin_existing text as three other entries, yet is its own object;
   * changing its resource id affects only the slot that receives this instance.
   */
  internal val signInExistingLabelAgain: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id =
        R.string.paywall_signin_existing))
  }

  internal val resumeCheckoutLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_web_resume))
  }

  internal val checkAgainLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id =
        R.string.paywall_action_check_again))
  }

  internal val startAgainLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id =
        R.string.paywall_web_start_again))
  }

  internal val signInExistingLabelThird: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id =
        R.string.paywall_signin_existing))
  }

  internal val signInExistingLabelFourth: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_signin_existing))
  }

  internal val contactSupportLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id =
        R.string.paywall_contact_support))
  }

  internal val retryLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_action_retry))
  }

  internal val notNowLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_action_not_now))
  }

  /**
   * The resource id is split across two lines only for layout; it resolves exactly as the
   * single-line entries do.
   */
  internal val manageInPlayLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id =
        R.string.paywall_manage_in_play))
  }
}
