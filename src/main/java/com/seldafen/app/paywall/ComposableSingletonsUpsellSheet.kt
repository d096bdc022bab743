package com.seldafen.app.paywall

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

/**
 * Backing object holding the static Compose lambdas used by UpsellSheet.
 *
 * This class is not intended to be used directly.
 */
object ComposableSingletonsUpsellSheet {
  internal val okLabel: @Composable() (RowScope.() -> Unit) = {
    // This uses the platform's android.R.string.ok rather than an app string, so its wording and
    // translations come from the system, not the app's resources.
    Text(text = stringResource(id = android.R.string.ok))
  }

  internal val notNowLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_upsell_not_now))
  }

  internal val questionsLabel: @Composable() (RowScope.() -> Unit) = {
    Text(text = stringResource(id = R.string.paywall_upsell_questions))
  }
}
