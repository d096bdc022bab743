package com.seldafen.app.connect

// Coarse, named recovery affordance attached to a connection outcome.
enum class ReasonAction {
    /**
     * Declaration order fixes each ordinal and compareTo result; reordering changes both.
     */
    NONE,
    RESTART,
    PICK_LOCATION,
    RECONNECT,
    OPEN_ACCOUNT,
    OPEN_SETTINGS,
    GUIDANCE,
    UPDATE_REQUIRED,
    CONTACT_SUPPORT,
    REPORT_PROBLEM,
    BACK_OFF,
    UPGRADE,
    PLAN,
}
