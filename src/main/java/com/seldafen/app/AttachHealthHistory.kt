package com.seldafen.app

import com.seldafen.app.diag.HealthHistoryStore

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * Attaches [HealthHistoryStore] to its history file under `filesDir`.
 */
internal class AttachHealthHistory(private val graph: AppGraph) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Fixed file name under app-private storage, so each launch reattaches to the same
        // history.
        HealthHistoryStore.attach(File(graph.appContext.filesDir, "health-history.txt"))
    }
}
