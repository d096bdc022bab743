package com.seldafen.tunnel.session

import com.seldafen.jni.FvpnNativeException
import timber.log.Timber

/**
 * The TUN fd handoff protocols, written over injected effects.
 */
object TunSwap {
    /**
     * Stops the pieces, clears the fleet slot, then adopts. Returns false,
     * without adopting, when the slot could not be cleared.
     */
    fun keep(stopPieces: () -> Unit, clearFleet: (String) -> Unit, adopt: () -> Unit): Boolean {
        // Pieces stay stopped even when clearing fails and false is returned.
        stopPieces()
        try {
            // Clear the slot before adopting.
            clearFleet(CLEAR_FLEET)
        } catch (e: Exception) {
            Timber.tag(TAG).w("disconnect: fleet slot not cleared %s", why(e))
            return false
        }
        adopt()
        return true
    }

    /**
     * Outcome of a move: [Moved], or [Rebuild] carrying the fd the caller
     * still holds (-1 when none is held).
     */
    sealed interface Result {
        data object Moved : Result
        data class Rebuild(val keptFd: Int) : Result
    }

    /** Thrown by [inPlace] when stopping the old pieces or installing the new ones failed. */
    class SwapStopped(val original: Exception) : Exception(original)

    /** UAPI line that replaces the fleet's peers with none. */
    const val CLEAR_FLEET = "replace_peers=true\n"

    /**
     * Establishes the new interface, swaps the engine onto it, and only then
     * closes the fd. Every failure is a [Result.Rebuild] carrying the fd still
     * held, or -1 when there is none.
     */
    fun move(
        establish: () -> Int?,
        swap: (Int) -> Unit,
        closeFd: (Int) -> Unit,
    ): Result {
        val fd = try {
            establish()
        } catch (e: Exception) {
            Timber.tag(TAG).w("swap: no interface, rebuilding %s", why(e))
            // -1 tells the caller there is no fd to close.
            return Result.Rebuild(-1)
        }
        if (fd == null) {
            Timber.tag(TAG).w("swap: no interface, rebuilding")
            return Result.Rebuild(-1)
        }
        try {
            swap(fd)
        } catch (e: Exception) {
            Timber.tag(TAG).w("swap: refused, rebuilding %s", why(e))
            // Swap failed after establish, so the fd is still open and now belongs to the caller.
            return Result.Rebuild(fd)
        }
        // The fd is closed only after swap returned. On every failure path it is left to the
        // caller.
        closeFd(fd)
        return Result.Moved
    }

    /**
     * Applies [plan] in place: when it differs from the [applied] one the
     * interface is moved first (a [Result.Rebuild] is returned as is), then the
     * old pieces are stopped and the new ones installed.
     */
    fun <P> inPlace(
        plan: P,
        applied: () -> P,
        move: () -> Result,
        stopPieces: () -> Unit,
        install: () -> Unit,
    ): Result {
        // Plans are compared with equals. An equal plan skips the move and only reinstalls the
        // pieces.
        if (plan != applied()) {
            when (val result = move()) {
                // move() held the fd and closed nothing; the caller demotes and closes.
                is Result.Rebuild -> return result
                Result.Moved -> Unit
            }
        }
        // A failure of either step surfaces as SwapStopped.
        try {
            stopPieces()
            install()
        } catch (e: Exception) {
            // The interface may already have moved when this is thrown.
            throw SwapStopped(e)
        }
        return Result.Moved
    }

    /**
     * Swaps the engine onto [fd] and installs, only then closes [fd]. On
     * failure [drop] runs and false is returned, leaving [fd] open.
     */
    fun adopt(
        fd: Int,
        swap: (Int) -> Unit,
        install: () -> Unit,
        closeFd: (Int) -> Unit,
        drop: () -> Unit,
    ): Boolean {
        try {
            swap(fd)
            install()
        } catch (e: Exception) {
            Timber.tag(TAG).w("connect: devices-only device not adopted, rebuilding %s", why(e))
            // drop runs but the fd stays open for the caller to close. A failing install after a
            // successful swap also lands here.
            drop()
            return false
        }
        closeFd(fd)
        return true
    }

    /**
     * Native failures are logged by code, and other failures only by class name, never by message.
     */
    private fun why(e: Exception): String = when (e) {
        is FvpnNativeException -> "code=${e.code}"
        else -> "err=${e::class.java.simpleName}"
    }

    private const val TAG = "NE"
}
