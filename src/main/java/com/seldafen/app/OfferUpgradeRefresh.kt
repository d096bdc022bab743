package com.seldafen.app

import com.seldafen.app.account.Entitlement

/** Awaits the entitlement refresh joined from [AppGraph.meRefresh] when offering an upgrade. */
internal suspend fun AppGraph.awaitMeRefresh(): Entitlement? = meRefresh.join().await()
