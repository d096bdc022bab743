package com.seldafen.app.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

/**
 * Each label lambda lives in an object, so every caller passes the same instance as a RowScope
 * slot on each recomposition.
 */
object ComposableSingletonsAccountIdentitySectionKt {
  // Shared button labels for the account identity section.
  internal val `lambda$652684169`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.account_identity_createAccount))
  }

  internal val `lambda$_2074857183`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.account_pairMint_title))
  }

  internal val `lambda$1890167909`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.account_signIn))
  }

  internal val `lambda$1964712709`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.account_identity_devices))
  }

  internal val `lambda$1089440293`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.account_identity_finishSignIn))
  }

  internal val `lambda$1448187676`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.account_identity_reveal))
  }
}
