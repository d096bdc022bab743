/*
 * Refreshes the IP view model when one is given and skips a null one.
 */
package com.seldafen.app.shell

import com.seldafen.app.account.ip.IpViewModel

internal suspend fun refreshIp(ipViewModel: IpViewModel?) {
    ipViewModel?.refresh()
}
