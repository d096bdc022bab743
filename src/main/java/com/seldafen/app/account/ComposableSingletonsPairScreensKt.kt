package com.seldafen.app.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

// Button contents shared by the device pairing screens.
internal object ComposableSingletonsPairScreensKt {
  /**
   * Each label is looked up through stringResource during composition, so it follows the current
   * locale and configuration.
   */
  val `lambda$-587814039`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_continue))
  }

  val `lambda$1320762737`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_tryAgain))
  }

  val `lambda$-1980682385`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_done))
  }

  val `lambda$-1411934734`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_pairClaim_confirm))
  }

  /**
   * Only draws text; styling and click handling come from the caller.
   */
  val `lambda$-1277963566`: @Composable() (RowScope.() -> Unit) = {
    Text(stringResource(R.string.account_pairClaim_alreadyDone))
  }
}
