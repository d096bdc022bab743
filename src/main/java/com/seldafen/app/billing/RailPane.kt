package com.seldafen.app.billing

/** Which pane the rail shows (the play pane, the web pane, or a store pane). */
enum class RailPane { PLAY, WEB, STORE }
