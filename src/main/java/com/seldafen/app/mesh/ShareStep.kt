package com.seldafen.app.mesh

/** Which step of the share flow is on screen. */
internal enum class ShareStep { WHO, WHAT, DURATION, SENDING, SENT }
