@file:OptIn(ComposeCompilerApi::class)

package com.seldafen.app.assistant

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/** Composable singletons holder class for ask thread: the typing indicator item. */
internal object ComposableSingletonsAskThread {
  /**
   * The LazyItemScope receiver lets this be passed as a lazy-list item's content. AskTypingRow()
   * takes no arguments, so one shared instance suffices.
   */
  internal val `lambda$-1266555479`: @Composable LazyItemScope.() -> Unit =
      composableLambdaInstance(
          key = -1266555479,
          tracked = false,
          block = @Composable fun LazyItemScope.() {
            AskTypingRow()
          },
      ) as @Composable LazyItemScope.() -> Unit
}
