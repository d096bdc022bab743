package com.seldafen.app.mesh

/** A grant's lifecycle state. */
enum class GrantState { PENDING, ACTIVE, PAUSED, EXPIRED, ENDED, LEFT }
