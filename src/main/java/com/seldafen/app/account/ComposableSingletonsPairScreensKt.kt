/*
 * Holds the pairing flow's button labels as RowScope composable lambdas, each showing one
 * localized string. The continue and done labels read the same resources as the account linking
 * labels, so editing those strings changes both flows.
 */
package com.seldafen.app.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

// Button contents shared by the device pairing screens.
internal object ComposableSingletonsPairScreensKt {
  val continueButtonLabel: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_continue))
  }

  val tryAgainButtonLabel: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_tryAgain))
  }

  val doneLabel: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_done))
  }

  /**
   * The add-device button text comes from the pair-claim confirm string, so changing this label
   * means editing that resource.
   */
  val addDeviceLabel: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_pairClaim_confirm))
  }

  val alreadyDoneLabel: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_pairClaim_alreadyDone))
  }
}
