package com.seldafen.app.assistant

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Composable singletons holder class for ask thread: the typing indicator item. */
internal object ComposableSingletonsAskThread {
  /**
   * The LazyItemScope receiver lets this be passed as a lazy-list item's content. AskTypingRow()
   * takes no arguments, so one shared instance suffices.
   */
  internal val typingIndicatorItem: @Composable LazyItemScope.() -> Unit = {
    AskTypingRow()
  }
}
