package com.seldafen.tunnel.session

import com.seldafen.core.wire.ReasonCode

/**
 * A command the reducer hands to the imperative shell. Each carries the id of the
 * Ask that produced it ([SessionEffect.askId]), or null when no Ask did.
 */
internal sealed interface SessionEffect {
    /**
     * A getter on each subtype supplies this, so callers can group or filter effects by Ask
     * without matching every subtype.
     */
    val askId: Int?

    /** Reassert the current session state; tied to no Ask. */
    data object Reassert : SessionEffect {
        override val askId: Int? get() = null
    }

    /** Start the device for the given [doc]. */
    data class StartDevice(val id: Int, val attempt: Int, val doc: Doc) : SessionEffect {
        /**
         * This is a getter over id rather than a constructor property, so equals, hashCode, copy
         * and toString of the data classes see id only once.
         */
        override val askId: Int? get() = id
    }

    /** Apply a [DeviceChange] to the device. */
    data class SetDevice(val id: Int, val change: DeviceChange) : SessionEffect {
        override val askId: Int? get() = id
    }

    /** Connect with the given [ConnectAsk]. */
    data class Connect(val id: Int, val attempt: Int, val ask: ConnectAsk) : SessionEffect {
        override val askId: Int? get() = id
    }

    /** Apply the TUN configuration. */
    data class ApplyTun(val id: Int, val attempt: Int) : SessionEffect {
        override val askId: Int? get() = id
    }

    /** Mint a spare. */
    data class MintSpare(val id: Int) : SessionEffect {
        override val askId: Int? get() = id
    }

    /** Block traffic with the given [posture]. */
    data class Block(val id: Int, val posture: Posture) : SessionEffect {
        override val askId: Int? get() = id
    }

    /** Hand the session off for [code]; [ask], when present, is the connect request to re-run. */
    data class HandOff(val id: Int, val code: ReasonCode, val ask: ConnectAsk?) : SessionEffect {
        override val askId: Int? get() = id
    }

    /** Plan again for the given Ask. */
    data class Replan(val id: Int) : SessionEffect {
        override val askId: Int? get() = id
    }

    /** Tear the session down, optionally keeping the block or touching only the devices. */
    data class Teardown(val id: Int, val keepBlock: Boolean, val devicesOnly: Boolean = false) : SessionEffect {
        /**
         * devicesOnly defaults to false, so a Teardown built with two arguments is a full
         * teardown, while keepBlock has no default and must always be chosen.
         */
        override val askId: Int? get() = id
    }

    /** A notification carrying [code]; tied to no Ask. */
    data class Notify(val code: ReasonCode) : SessionEffect {
        override val askId: Int? get() = null
    }

    /** Persist the given [item]; tied to no Ask. */
    data class Persist(val item: PersistItem) : SessionEffect {
        override val askId: Int? get() = null
    }

    /** Probe the connection; tied to no Ask. */
    data object Probe : SessionEffect {
        /**
         * Always null, so no Ask id ever matches a Probe.
         */
        override val askId: Int? get() = null
    }
}
