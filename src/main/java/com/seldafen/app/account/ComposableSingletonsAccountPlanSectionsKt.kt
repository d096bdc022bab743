/*
 * Provides composable lambdas that each render one string resource as a Text, shaped as RowScope
 * content for buttons in the plan and payment sections. As vals on an object they are created once
 * and reused by every caller, and internal visibility keeps them within this module.
 */
package com.seldafen.app.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

object ComposableSingletonsAccountPlanSectionsKt {
  // Shared button labels for the account plan sections.
  internal val upgradeLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.account_plan_upgrade))
  }

  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.account_plan_retry))
  }

  internal val managePaymentsOnWebLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.account_payments_web))
  }

  /**
   * This label and the two after it take their text from paywall strings rather than account
   * strings, so edits to paywall wording also change them here.
   */
  internal val linkDeviceLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.paywall_link_device))
  }

  internal val contactSupportLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.paywall_contact_support))
  }

  internal val manageInPlayLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.paywall_manage_in_play))
  }

  internal val manageSubscriptionLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.account_subscription_manage))
  }
}
