/*
 * Reports whether a navigation back stack entry exists, returning false for null.
 */
package com.seldafen.app.shell

import androidx.navigation.NavBackStackEntry

internal suspend fun backStackEntryPresent(entry: NavBackStackEntry?): Boolean = entry != null
