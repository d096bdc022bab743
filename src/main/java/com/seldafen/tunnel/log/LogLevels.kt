package com.seldafen.tunnel.log

import android.util.Log

// Rust log levels as the engine passes them and the ring stores them, lowest first: 0 trace,
// 1 debug, 2 info, 3 warn, 4 error. Android priorities run the same way from VERBOSE (2) to
// ERROR (6); ASSERT is stored as error.

/** The Android log priority of a Rust log [level]. */
fun rustLevelToAndroidPriority(level: Int): Int = (level + Log.VERBOSE).coerceIn(Log.VERBOSE, Log.ERROR)

/** The Rust log level of an Android log [priority]. */
fun androidPriorityToRustLevel(priority: Int): Int = (priority.coerceIn(Log.VERBOSE, Log.ERROR) - Log.VERBOSE)
