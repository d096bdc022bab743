/*
 * Animates the list to its last item. coerceAtLeast turns an item count of 0 into target index 0
 * instead of -1.
 */
package com.seldafen.app.assistant

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToLastItem(listState: LazyListState, itemCount: Int) {
    listState.animateScrollToItem((itemCount - 1).coerceAtLeast(0))
}
