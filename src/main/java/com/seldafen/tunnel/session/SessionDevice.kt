package com.seldafen.tunnel.session

import com.seldafen.core.wire.ReasonCode
import com.seldafen.tunnel.service.ProviderFailure
import com.seldafen.tunnel.service.SessionSwap
import java.util.Arrays
import java.util.concurrent.CancellationException
import timber.log.Timber

/**
 * The OS face of the connect session: the tunnel device, the kill-switch block, and the hand-off to the native tunnel (the
 * [DeviceOs]).
 *
 * [block]/[teardown] set [posture] before touching anything else.
 */
internal class SessionDevice(
    private val os: DeviceOs,
    private val connect: ConnectOs,
    private val slots: Slots,
) {

    /** The tunnel's route posture, set synchronously ahead of every device move. */
    @Volatile
    var posture = Posture.OPEN
        private set

    fun block(posture: Posture): SessionAnswer {
        // Posture is set before any device call, so closeLive sees the new value right away.
        this.posture = posture
        return when (posture) {
            // With neither an installed slot nor a running tunnel, the block is applied right away.
            Posture.HOLD -> if (slots.installed == null && !os.tunnelRunning()) {
                blocked()
            } else {
                SessionAnswer.Done
            }
            Posture.OPEN -> {
                // The block is lifted only while no slot is installed.
                if (slots.installed == null) os.closeBlocking()
                SessionAnswer.Done
            }
        }
    }

    private fun blocked(): SessionAnswer = if (os.applyBlocking()) {
        SessionAnswer.Done
    } else {
        SessionAnswer.Failed(ReasonCode.NE_PERMISSION_DENIED)
    }

    /**
     * Build a tunnel descriptor for the slot of [attempt] and park it there. A [SessionAnswer.Failed] here is an unknown attempt
     * or a failed build.
     */
    fun applyTun(
        attempt: Int,
    ): SessionAnswer {
        val pending = slots.get(attempt) ?: return SessionAnswer.Failed(NO_SLOT)
        return try {
            pending.fd = os.establish(pending)
            SessionAnswer.Done
        } catch (e: Exception) {
            SessionAnswer.Failed(ProviderFailure.of(e).reasonCode)
        }
    }

    /**
     * Start the tunnel device for the slot of [attempt]: adopt, swap in place, or install through [SessionSwap], then make the
     * slot the installed one and release older slots. A failed start answers with no [Install].
     */
    suspend fun startDevice(attempt: Int): Pair<SessionAnswer, Install?> {
        val slot = slots.get(attempt) ?: return SessionAnswer.Failed(NO_SLOT) to null
        val previous = slots.installed
        val swapping = previous != null
        // Set once the previous tunnel has been stopped for the swap.
        var oldStopped = false
        // Set when the kill-switch block could not be applied during the install.
        var blockFailed = false
        try {
            val adopted = when {
                !swapping -> os.adoptMeshOnly(slot)
                // Only a slot with no parked descriptor and a cause in IN_PLACE is swapped in
                // place. SwapStopped means the old tunnel is already down, so the flag is set
                // before the original error is rethrown.
                slot.fd < 0 && slot.ask.cause in IN_PLACE -> try {
                    os.swapInPlace(slot)
                } catch (e: CancellationException) {
                    throw e
                } catch (stopped: TunSwap.SwapStopped) {
                    oldStopped = true
                    throw stopped.original
                }
                else -> false
            }
            if (!adopted) {
                // The descriptor parked by applyTun is reused; without one, it is established here
                // and recorded on the slot.
                SessionSwap.install(
                    { if (slot.fd >= 0) slot.fd else os.establish(slot).also { slot.fd = it } },
                    if (swapping) ({
                        os.stopTunnel(false)
                        oldStopped = true
                    }) else null,
                    { fd -> os.startTunnel(fd, slot.built.installed) },
                    if (posture == Posture.HOLD) ({ blockFailed = !os.applyBlocking() }) else null,
                    { fd ->
                        slot.fd = -1
                        os.closeFd(fd)
                    },
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed kill-switch block takes precedence over the reason code of whatever
            // exception followed it.
            val code = if (blockFailed) ReasonCode.NE_PERMISSION_DENIED else ProviderFailure.of(e).reasonCode
            // Once the old tunnel has been stopped, the previous slot can no longer be installed,
            // so it is uninstalled and the answer is SwappedBroken with no Install.
            if (oldStopped) {
                slots.uninstall()
                return SessionAnswer.SwappedBroken(code) to null
            }
            return SessionAnswer.Failed(code) to null
        }
        slots.install(slot)
        // Older slots go through releaseSlot, so under HOLD a descriptor whose block cannot be
        // re-applied stays open.
        slots.dropOlderThan(attempt, ::releaseSlot)
        // A new key at the same location retires the previous slot's key.
        if (previous != null && previous.location == slot.location &&
            !Arrays.equals(previous.voucher.skPub, slot.voucher.skPub)
        ) {
            // A failed key discard does not fail a start that has already been installed.
            runCatching { connect.vouchers.discardKey(previous.voucher.skPub) }
        }
        val install = try {
            os.started(slot, swapping, previous)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).e("start: the session's attachments failed err=%s", e.javaClass.simpleName)
            // If attachments fail, the start still counts as installed, with a zero third field
            // and not plain.
            Install(slot.response.budgetBytes, slot.built.bytesUsed, 0L, false)
        }
        return (if (install.plain) SessionAnswer.Plain else SessionAnswer.Done) to install
    }

    /**
     * Keep the tunnel device aligned with a session change: a roam or the MTU ladder's top. Any failure answers
     * [ReasonCode.NE_SETTINGS_REJECTED].
     */
    suspend fun setDevice(change: DeviceChange): SessionAnswer = try {
        when (change) {
            DeviceChange.Roam -> os.roam()
            is DeviceChange.MtuLadder -> os.mtuLadder(change.high)
            is DeviceChange.Mtu -> {}
        }
        SessionAnswer.Done
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A refused move is reported without tearing the tunnel down.
        SessionAnswer.Failed(ReasonCode.NE_SETTINGS_REJECTED)
    }

    /**
     * The tunnel-off leg. A [keepBlock] re-applies the kill switch before the tunnel stops; if that fails nothing is torn down
     * and [ReasonCode.NE_PERMISSION_DENIED] is answered. [devicesOnly] without [keepBlock] ends with the OS on mesh devices only.
     */
    suspend fun teardown(keepBlock: Boolean, devicesOnly: Boolean = false): SessionAnswer {
        posture = if (keepBlock) Posture.HOLD else Posture.OPEN
        val retired = slots.installed
        // A flagged teardown discards the installed slot's key, once.
        if (slots.discardKeyOnTeardown) {
            // The flag is cleared before the discard, so a throwing discard is still never
            // retried.
            slots.discardKeyOnTeardown = false
            if (retired != null) runCatching { connect.vouchers.discardKey(retired.voucher.skPub) }
        }
        // A failed block returns with the tunnel still running, although posture and the key
        // discard have already changed.
        if (keepBlock && !os.applyBlocking()) return SessionAnswer.Failed(ReasonCode.NE_PERMISSION_DENIED)
        try {
            os.stopTunnel(keepBlock, true, devicesOnly)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Timber.tag(TAG).e("teardown: a release step failed err=%s", e.javaClass.simpleName)
        }
        slots.uninstall()
        slots.dropAll(::releaseSlot)
        if (!keepBlock) os.closeBlocking()
        if (devicesOnly && !keepBlock) os.meshDevicesOnly()
        return SessionAnswer.Done
    }

    /** Close a slot's descriptor through [closeLive], then mark it not-live once closed. */
    private fun releaseSlot(slot: Slot) {
        when {
            slot.fd < 0 -> {}

            // On a refused close the descriptor is kept, so a later release can retry it.
            closeLive(slot.fd) -> slot.fd = -1
        }
    }

    /** Close a live-tunnel descriptor, gated by the kill switch ([posture]). */
    fun closeLive(fd: Int): Boolean {
        // Under HOLD the block is re-applied before each close, not only trusted from earlier.
        if (posture == Posture.HOLD && !os.applyBlocking()) {
            // Never close the descriptor while the route is open.
            Timber.tag(TAG).e("kill switch: the block could not be re-applied, the descriptor stays open")
            return false
        }
        os.closeFd(fd)
        return true
    }

    private companion object {
        const val TAG = "NE"

        /** Causes whose swap may be done in place on the running tunnel. */
        val IN_PLACE = setOf(Cause.USER, Cause.ROTATION)
    }
}
