@file:JvmName("ExitHintsKt")

package com.seldafen.tunnel.exit

import java.io.File

/**
 * Target work duration per window: half of WINDOW_MS.
 */
internal const val TARGET_NS: Long = 500_000_000L

internal const val WINDOW_MS: Long = 1000

/**
 * Delta of cumulative run time, floored at 1 ns. E.g. 2_400_000 then 2_900_000 gives 500_000.
 */
internal fun busyNs(previous: Long?, now: Long): Long? =
    if (previous != null) (now - previous).coerceAtLeast(1L) else null

/** The thread's cumulative run time from schedstat; null on any read failure. */
internal fun cpuNs(tid: Int): Long? =
    runCatching { parseSchedstat(File("/proc/self/task/$tid/schedstat").readText()) }.getOrNull()

/** Parser for schedstat: the run time in nanoseconds is the first field. */
internal fun parseSchedstat(text: String): Long? =
    text.trim().substringBefore(' ').toLongOrNull()
