/*
 * Builds the health screen state by feeding the app snapshot, the connected-since time and a
 * one-second clock through HealthPresenter. It also turns one toggle into either a disconnect or a
 * gated connect. The clock loop starts at construction and ends when viewModelScope is cancelled.
 */
package com.seldafen.app.health

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.seldafen.app.AppGraph
import com.seldafen.app.shell.Action
import com.seldafen.app.shell.AppSnapshot
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HealthViewModel(private val graph: AppGraph) : ViewModel() {

    // Ticks every second so the connected duration advances without waiting
    // for a snapshot change.
    private val nowEpochSeconds = MutableStateFlow(System.currentTimeMillis() / 1000)

    /**
     * Upstream collection stops 5 seconds after the last subscriber leaves. Before the first
     * combined value, subscribers see the presenter's output for an empty snapshot with no start
     * time and time zero.
     */
    val uiState: StateFlow<HealthUiState> =
        combine(graph.snapshot, graph.connectedSinceEpochSeconds, nowEpochSeconds) { snapshot, since, now ->
            HealthPresenter.present(snapshot, since, now)
        }.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            HealthPresenter.present(AppSnapshot.EMPTY, null, 0),
        )

    init {
        viewModelScope.launch {
            while (true) {
                delay(1_000)
                nowEpochSeconds.value = System.currentTimeMillis() / 1000
            }
        }
    }

    /** Disconnects when the service is on; otherwise connects to the selected location if allowed. */
    fun onToggle() {
        val serviced = HealthPresenter.serviceOn(graph.snapshot.value.status)
        if (serviced) {
            graph.router.perform(Action.Disconnect)
        } else {
            // With no selected location the toggle does nothing.
            val location = graph.selectedLocationValue() ?: return
            // The connect action is sent from a coroutine, and only if mayConnect returns true.
            viewModelScope.launch {
                if (graph.mayConnect(location)) graph.router.perform(Action.Connect(location))
            }
        }
    }
}
