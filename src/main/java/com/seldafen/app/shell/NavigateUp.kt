/*
 * Moves the navigation controller one level up and ignores the Boolean result of navigateUp.
 */
package com.seldafen.app.shell

import androidx.navigation.NavHostController

internal suspend fun navigateUp(navController: NavHostController) {
    navController.navigateUp()
}
