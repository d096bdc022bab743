package com.seldafen.tunnel.service

import androidx.lifecycle.lifecycleScope
import com.seldafen.core.state.BackupRouteAnswer
import com.seldafen.core.state.BackupRouteFacts
import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.door.Registry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Decides whether a fault raises the backup route and whether its monthly notice may be shown.
class BackupRouteProducer(
    private val store: TunnelStore,
    private val rule: (BackupRouteFacts) -> BackupRouteAnswer? = { f -> Registry.backupRoute(f) },
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    // Last answer from blocked(), reused while the same code is asked about.
    private var lastBlocked: Pair<ReasonCode, Boolean>? = null

    data class Decision(
        val raise: Boolean,
        val notice: TunnelNotice.BackupRouteSpent?,
    ) {
        companion object {
            val NONE = Decision(false, null)
        }
    }

    suspend fun onFault(code: ReasonCode): Decision {
        // Without an entitlement row the rule is never consulted.
        val row = store.entitlement() ?: return Decision.NONE
        val facts = BackupRouteFacts(
            nowEpochSeconds(),
            state = row.carrier,
            resetsAt = row.carrierResetsAt,
            code = code,
        )
        val hit = rule(facts) ?: return Decision.NONE
        // Raising needs both blocked and spent. Otherwise nothing is raised and no notice is
        // produced.
        return if (hit.blocked && hit.spent) Decision(true, TunnelNotice.BackupRouteSpent(hit.monthKey)) else Decision.NONE
    }

    fun blocked(code: ReasonCode): Boolean? {
        // The cached answer is reused for the same code however much time has passed. A null rule
        // answer is never cached, so the rule is asked again next time.
        lastBlocked?.takeIf { it.first == code }?.let { return it.second }
        val facts = BackupRouteFacts(nowEpochSeconds(), code = code)
        val hit = rule(facts) ?: return null
        lastBlocked = code to hit.blocked
        return hit.blocked
    }

    suspend fun handle(
        code: ReasonCode,
        raise: () -> Unit,
        post: (TunnelNotice) -> Unit,
        otherwise: TunnelNotice? = null,
        noticeAllowed: Boolean = true,
        appInForeground: () -> Boolean = { TunnelRuntime.appInForeground },
    ) {
        val d = onFault(code)
        if (!d.raise) {
            otherwise?.let(post)
            return
        }
        raise()
        // In the foreground the route is raised, but neither the spent notice nor the fallback
        // notice is posted.
        if (appInForeground()) return
        val n = d.notice
        // The spent notice is shown at most once per month key.
        if (noticeAllowed && n != null && store.claimBackupRouteNotice(n.monthKey)) {
            post(n)
            return
        }
        // This is reached when the notice is disallowed, absent, or already claimed for its month
        // key.
        otherwise?.let(post)
    }
}

/**
 * An unhealthy verdict [code] reaches the backup route: when the route is blocked and spent, the
 * exhausted-allowance reason is raised on the health snapshot and the month's spent notice is
 * posted.
 */
internal fun backupRouteFault(service: FvpnVpnService, code: ReasonCode) {
    service.lifecycleScope.launch(Dispatchers.IO) {
        service.backupRoute.handle(
            code,
            raise = { TunnelRuntime.mutate(service.nowSeconds()) { it.raise(ReasonCode.CP_CDN_ALLOWANCE_EXHAUSTED) } },
            post = { service.notifications.post(it, service.contentIntent()) },
        )
    }
}
