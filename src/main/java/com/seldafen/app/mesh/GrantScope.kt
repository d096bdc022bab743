package com.seldafen.app.mesh

/** A grant's scope: an exit or a device. */
enum class GrantScope { EXIT, DEVICE }
