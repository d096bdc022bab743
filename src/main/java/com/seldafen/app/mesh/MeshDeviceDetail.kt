/*
 * Wraps the enable-exit dialog's turn-on, cancel and title labels as Text composables that read
 * their words from string resources.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

@Composable
fun RowScope.turnOnText() = Text(text = stringResource(id = R.string.mesh_enableExit_turnOn))

@Composable
fun RowScope.cancelText() = Text(text = stringResource(id = R.string.mesh_enableExit_cancel))

/**
 * Has no RowScope receiver, so it can be composed outside a row.
 */
@Composable
fun enableExitTitleText() = Text(text = stringResource(id = R.string.mesh_enableExit_title))
