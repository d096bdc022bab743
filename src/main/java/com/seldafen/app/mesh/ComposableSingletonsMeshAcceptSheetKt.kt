/*
 * Keeps each fixed label of the sheet as a composable lambda in an object property, so one
 * instance is built once and reused; each draws only a Text whose string is looked up when it
 * composes.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.seldafen.app.R

// Shared button and placeholder contents of the mesh accept sheet.
internal object ComposableSingletonsMeshAcceptSheetKt {
    internal val dismissLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_accept_dismiss))
    }
    internal val createAccountLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_accept_createAccount))
    }
    internal val notNowLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_accept_notNow))
    }
    internal val acceptLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_accept_accept))
    }
    /**
     * Unlike the button labels, this has no RowScope receiver, so its type matches a plain
     * composable slot such as a text field's placeholder.
     */
    internal val codePlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.mesh_accept_codePlaceholder))
    }
    internal val continueLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_accept_continue))
    }
}
