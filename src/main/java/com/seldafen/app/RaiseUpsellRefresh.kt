package com.seldafen.app

import com.seldafen.app.account.Entitlement

/** Awaits the entitlement refresh joined from [AppGraph.meRefresh] for the upsell raised on resume. */
internal suspend fun AppGraph.awaitMeRefreshOnResume(): Entitlement? = meRefresh.join().await()
