package com.seldafen.tunnel.session

/**
 * What the commit gate decided about a choice: HOLD projects nothing, OPEN projects it now.
 */
enum class Posture { HOLD, OPEN }
