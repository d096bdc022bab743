package com.seldafen.app.shell

import androidx.navigation.NavBackStackEntry

/**
 * Any non-null entry counts as present; only null means absent.
 */
private suspend fun backStackEntryPresent(entry: NavBackStackEntry?): Boolean = entry != null
