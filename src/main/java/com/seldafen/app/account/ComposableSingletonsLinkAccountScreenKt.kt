package com.seldafen.app.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

// Button contents shared by the account linking screens.
internal object ComposableSingletonsLinkAccountScreenKt {
  /**
   * Kept as object vals so each button label lambda is created once and reused across
   * recompositions.
   */
  val `lambda$-1709482840`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_continue))
  }

  val `lambda$1863429681`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_signIn))
  }

  val `lambda$-2131555567`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_done))
  }

  val `lambda$1376627816`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_link_contactSupport))
  }

  /**
   * Same label as lambda$-2131555567, yet a separate instance.
   */
  val `lambda$1877768878`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_done))
  }
}
