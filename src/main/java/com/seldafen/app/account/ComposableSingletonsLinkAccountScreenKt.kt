/*
 * Holds composable lambdas that each draw one resource string, typed with a RowScope receiver so
 * they fit a button's content slot. Each val is created once with the object, so callers reuse one
 * instance.
 */
package com.seldafen.app.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

// Button contents shared by the account linking screens.
internal object ComposableSingletonsLinkAccountScreenKt {
  /**
   * stringResource runs each time the lambda composes, so the label follows the current locale and
   * configuration rather than a value fixed when the object is created.
   */
  val continueButtonLabel: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_continue))
  }

  val signInLabel: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_signIn))
  }

  val doneLabel: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_done))
  }

  val contactSupportLabel: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_link_contactSupport))
  }

  /**
   * Same label as doneLabel, yet a separate instance.
   */
  val doneLabelAgain: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_done))
  }
}
