package com.seldafen.tunnel.service

object DemoSeed {
    /**
     * Every scenario is accepted and ignored, so no demo state changes.
     */
    fun start(scenario: DemoScenario) {
        // Intentionally a no-op.
    }
}
