/*
 * Holds ready-made composable lambdas that each show one localized string as a Text, typed as
 * RowScope extensions so they can be passed straight into a Material3 button's content slot. Each
 * is a val on an object, so it is built once and every caller shares the same instance.
 */
package com.seldafen.app.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

object ComposableSingletonsAccountIdentitySectionKt {
  // Shared button labels for the account identity section.
  internal val createAccountButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.account_identity_createAccount))
  }

  /**
   * Reads the pairMint title string, so this label changes whenever that title text does.
   */
  internal val addAnotherDeviceLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.account_pairMint_title))
  }

  internal val signInLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.account_signIn))
  }

  internal val devicesLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.account_identity_devices))
  }

  internal val finishSignInLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.account_identity_finishSignIn))
  }

  internal val showAccountNumberLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.account_identity_reveal))
  }
}
