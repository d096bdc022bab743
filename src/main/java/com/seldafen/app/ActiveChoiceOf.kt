package com.seldafen.app

/** Supplies [AppGraph.activeChoice] to the IP view model. */
internal fun AppGraph.activeChoiceOf(): () -> String? = this::activeChoice
