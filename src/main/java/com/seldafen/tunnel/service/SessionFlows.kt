package com.seldafen.tunnel.service

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The session-channel dial still pending, if any: after the given delay it redials the push
 * channel unless the service is destroyed or a newer dial has superseded it.
 */
internal fun FvpnVpnService.pushRedial(): PushRedial? {
    // With no dial pending there is nothing to schedule, so no redial handle is returned.
    val (redial, dial) = pushFlow.dialed() ?: return null
    return PushRedial(redial) { delayMs ->
        lifecycleScope.launch(Dispatchers.IO) {
            delay(delayMs)
            // Rechecked after the delay, because the service may have been destroyed or a newer
            // dial recorded while waiting.
            if (!destroyed && pushFlow.isLatest(dial)) redialPush()
        }
    }
}
