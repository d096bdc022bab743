package com.seldafen.app.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

/** Composable singletons holder class for ask cards: the "not now" text-button labels. */
internal object ComposableSingletonsAskCards {
  /**
   * Each of these three blocks shows the same "not now" label but is its own instance. The
   * RowScope receiver lets each fill a button's content slot.
   */
  internal val notNowLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ask_card_not_now))
  }

  /**
   * Same text as above, but its own instance.
   */
  internal val notNowLabelAgain: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ask_card_not_now))
  }

  internal val notNowLabelThird: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ask_card_not_now))
  }
}
