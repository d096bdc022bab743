@file:OptIn(ComposeCompilerApi::class)

package com.seldafen.app.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

/** Composable singletons holder class for ask cards: the "not now" text-button labels. */
internal object ComposableSingletonsAskCards {
  /**
   * Each of these three blocks shows the same "not now" label but keeps its own key, since the key
   * identifies its composition group. The RowScope receiver lets each fill a button's content
   * slot.
   */
  internal val `lambda$-1168014350`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = -1168014350,
          tracked = false,
          block = @Composable fun RowScope.() {
            Text(text = stringResource(R.string.ask_card_not_now))
          },
      ) as @Composable RowScope.() -> Unit

  /**
   * Same text as above under a separate key, so it stays its own instance.
   */
  internal val `lambda$1771772532`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = 1771772532,
          tracked = false,
          block = @Composable fun RowScope.() {
            Text(text = stringResource(R.string.ask_card_not_now))
          },
      ) as @Composable RowScope.() -> Unit

  internal val `lambda$-1871486006`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = -1871486006,
          tracked = false,
          block = @Composable fun RowScope.() {
            Text(text = stringResource(R.string.ask_card_not_now))
          },
      ) as @Composable RowScope.() -> Unit
}
