package com.seldafen.tunnel.identity

import com.seldafen.core.wire.ReasonCode
import com.seldafen.core.wire.ReasonCodeException
import com.seldafen.tunnel.door.RegisterDo
import com.seldafen.tunnel.door.RegisterEvent
import com.seldafen.tunnel.door.RegisterState
import com.seldafen.tunnel.door.RegisterStep
import com.seldafen.tunnel.door.Registry
import com.seldafen.tunnel.net.NetFailure
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Registers this device with the control plane around calls.
 *
 * Every decision comes from [step], a pure step over a small [RegisterState].
 * The state's hash is kept in [cell], so it outlives the process; the mutex
 * only orders registrations within this process.
 */
class DeviceRegistration(
    /** The machine key, fetched fresh for every call, never held. */
    private val machineKey: suspend () -> MachineKey,
    /** The register POST. */
    private val postRegister: suspend (MachineKey, ByteArray) -> SendOutcome,
    private val platform: String,
    private val cell: RegisterCell,
    /** Seconds since the epoch. */
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
    private val entropy: () -> Long = { SecureRandom().nextLong() and Long.MAX_VALUE },
    private val step: (RegisterState, String, Long, Long, RegisterEvent) -> RegisterStep? =
        { s, h, l, l1, ev -> Registry.registerStep(s, h, l, l1, ev) },
) {
    /** The cell's state, loaded once and then kept current. */
    private var state: RegisterState? = null

    private val lock = Mutex()

    /**
     * Runs [call] after the register flow has had its say: a refusal before the
     * call is thrown through [refuse].
     *
     * A code from the call - a thrown [ReasonCodeException], or the [answerCode]
     * of its value - may get one register and then one more try of [call].
     */
    suspend fun <T> around(
        user: Boolean,
        refuse: (ReasonCode) -> Exception,
        answerCode: (T) -> ReasonCode?,
        call: suspend () -> T,
    ): T {
        val hash = machineKey().deviceHash

        beforeCall(hash, user)?.let { throw refuse(it) }

        val got = attempt(call)
        // A null T value is still boxed, so answerCode runs on it too. With no code from either
        // source, the first result stands.
        val code = got.exception?.code ?: got.value?.let { answerCode(it.value) } ?: return got.unwrap()

        // At most one retry, and only once a register has been sent.
        if (!resend(hash, code)) return got.unwrap()

        return attempt(call).unwrap()
    }

    private class Attempt<T>(val value: Box<T>?, val exception: ReasonCodeException?)
    {
        /**
         * Exactly one field is set, so value!! holds when there is no exception.
         */
        fun unwrap(): T = exception?.let { throw it } ?: value!!.value
    }

    /** Boxed so a null [T] still reads as present. */
    private class Box<T>(val value: T)

    private suspend fun <T> attempt(call: suspend () -> T): Attempt<T> =
        try {
            Attempt(Box(call()), null)
        } catch (e: ReasonCodeException) {
            Attempt(null, e)
        }

    private suspend fun beforeCall(hash: String, user: Boolean): ReasonCode? = lock.withLock {
        var event: RegisterEvent = RegisterEvent.BeforeCall(user)

        // Bounded so a step that keeps asking to register cannot loop. After MAX_STEPS registers
        // the loop ends and the call goes ahead unrefused.
        repeat(MAX_STEPS) {
            val cur = loaded()
            val step =
                this.step(cur, hash, clock(), entropy(), event) ?: return null
            remember(step.state)

            when (step.doing) {
                RegisterDo.REGISTER -> event = post(hash)
                RegisterDo.REFUSE -> return step.code
                else -> return null
            }
        }
        return null
    }

    /** @return whether the register has been sent, so a resend is now allowed.
     */
    private suspend fun resend(hash: String, code: ReasonCode): Boolean =
        lock.withLock {
            val cur = loaded()
            val first = this.step(
                cur, hash, clock(), this.entropy(),
                RegisterEvent.CallAnswer(code, false),
            ) ?: return false
            remember(first.state)

            if (first.doing != RegisterDo.REGISTER_THEN_RESEND) return false

            // Register, then feed its answer back into the step.
            val afterFirst = loaded()
            // Clock and entropy are read before the POST, so the step sees the time the register
            // started, not when it answered.
            val now = clock()
            val entropy = this.entropy()
            val step = post(hash)
            // Even with no second step the register was sent, so the retry is still allowed.
            val second = this.step(afterFirst, hash, now, entropy, step) ?: return true
            remember(second.state)

            return true
        }

    /**
     * The register POST, turned into the event for the next step.
     *
     * A sent answer becomes [RegisterEvent.Answer]; a throttled send, and a send
     * that failed, become [RegisterEvent.Transport].
     */
    private suspend fun post(hash: String): RegisterEvent = try {
        val key = machineKey()
        // The IllegalStateException from check is caught below and turns into a CP_UNREACHABLE
        // transport event.
        check(key.deviceHash == hash) { "the machine key changed under a register" }
        val body = registerBody(key, platform)
        when (val sent = postRegister(key, body)) {
            is SendOutcome.Throttled ->
                RegisterEvent.Transport(ReasonCode.CP_UNREACHABLE)
            is SendOutcome.Sent -> RegisterEvent.Answer(sent.response.status, sent.response.retryAfterS)
                .also {
                    Timber.i(
                        "identity: register outcome=%s",
                        when (sent.response.status) {
                            200, 201 -> "created"
                            409 -> "exists"
                            else -> "refused"
                        }
                    )
                }
        }
    } catch (e: CancellationException) {
        // Rethrown so cancelling the coroutine is not turned into a transport event by the catch
        // below.
        throw e
    } catch (e: Exception) {
        Timber.i("identity: register not sent err=%s", e::class.java.simpleName)
        RegisterEvent.Transport(transportCode(e))
    }

    // Loaded from the cell on first use only. Both callers hold the lock, so the load runs once
    // per instance.
    private suspend fun loaded(): RegisterState =
        state ?: RegisterState(cell.load()).also { state = it }

    private suspend fun remember(next: RegisterState) {
        // The cell is written only when the hash changes, not on every step.
        val moved = state?.hash != next.hash
        state = next
        if (moved) cell.store(next.hash)
    }

    private fun transportCode(e: Exception): ReasonCode =
        when (e) {
            is NetFailure -> ReasonCode.entries
                .firstOrNull { it.id == e.code } ?: ReasonCode.CP_UNREACHABLE

            is ReasonCodeException -> e.code
            else -> ReasonCode.CP_UNREACHABLE
        }

    private companion object {
        const val MAX_STEPS = 3
    }
}
