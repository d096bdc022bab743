package com.seldafen.tunnel.log

import android.content.Context
import android.util.Log

import timber.log.Timber

/**
 * Timber tree that leaves each line in logcat and appends it to the on-disk
 * debug ring `ring.fvrl`. Planting also installs the door scrub
 * ([LogScrub.install]).
 */
class FvpnLogTree(private val ring: RingLog) : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Timber may pass a null tag; logcat then shows the line under DEFAULT_TAG.
        Log.println(priority, tag ?: DEFAULT_TAG, message)
        // The ring stores Rust log levels, so the Android priority is mapped back here.
        ring.append(System.currentTimeMillis(), androidPriorityToRustLevel(priority), message)
    }

    companion object {
        const val DEFAULT_TAG = "fvpn"

        /**
         * Installs the door scrub and plants a tree writing to the default ring.
         */
        fun plant(context: Context): FvpnLogTree {
            LogScrub.install()
            val tree = FvpnLogTree(RingLog(RingLog.defaultFile(context)))
            Timber.plant(tree)
            return tree
        }

        /** Installs the door scrub; [plant]s only when no tree is planted yet. */
        fun plantOnce(context: Context) {
            LogScrub.install()
            // Any planted tree, including one planted elsewhere, prevents planting a second ring
            // writer.
            if (Timber.treeCount == 0) plant(context)
        }
    }
}
