/*
 * Wraps an IpController for the UI. Each action method passes one controller call to run, which
 * launches it on Dispatchers.Default under a shared mutex, so actions run one after another. atTap
 * takes the same mutex but runs in the caller's coroutine and returns the controller's result
 * directly; ui exposes the controller's state unchanged.
 */
package com.seldafen.app.account.ip

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class IpViewModel(
    private val controller: IpController,
    offer: IpOffer?,
): ViewModel() {
    val offer: IpOffer? = offer
    val ui: StateFlow<IpUi> = controller.ui
    private val one = Mutex()

    // Steps run one at a time; a failed step reloads the state, and errors of that reload are ignored.
    private fun run(step: suspend (IpController) -> Unit) {
        viewModelScope.launch(Dispatchers.Default) {
            var hit = false
            one.withLock {
                try {
                    step(controller)
                } catch (e: CancellationException) {
                    // Rethrowing keeps a cancelled viewModelScope from counting as a failed step
                    // and triggering a reload.
                    throw e
                } catch (e: Exception) {
                    hit = true
                }
            }
            // The reload runs after the lock is released, so it can overlap the next queued step.
            if (hit) runCatching { controller.refresh(true) }
        }
    }

    fun refresh() {
        run { it.refresh() }
    }

    suspend fun atTap(): IpViewOut? {
        one.withLock {
            // A controller exception here reaches the caller without the reload that run performs.
            return controller.atTap()
        }
    }

    fun openSetupNew() {
        run { it.openSetupNew() }
    }

    fun openImport() {
        run { it.openImport() }
    }

    fun openNewAddress() {
        run { it.openNewAddress() }
    }

    fun back() {
        run { it.back() }
    }

    fun confirmSetupNew() {
        run { it.confirmSetupNew() }
    }

    fun submitImport(text: String) {
        run { it.submitImport(text) }
    }

    fun showCode() {
        run { it.showCode() }
    }

    fun codeDone() {
        run { it.codeDone() }
    }

    fun confirmNewAddress(lost: Boolean) {
        run { it.confirmNewAddress(lost) }
    }
}
