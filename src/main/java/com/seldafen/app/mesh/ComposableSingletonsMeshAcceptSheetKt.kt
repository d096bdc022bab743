package com.seldafen.app.mesh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.seldafen.app.R

// Shared button and placeholder contents of the mesh accept sheet.
internal object ComposableSingletonsMeshAcceptSheetKt {
    /**
     * Each value is a single shared instance held by this object, so every use reuses it rather
     * than building a new lambda.
     */
    internal val `lambda$-438126798`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_accept_dismiss))
    }
    internal val `lambda$-1517783743`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_accept_createAccount))
    }
    internal val `lambda$1489421234`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_accept_notNow))
    }
    internal val `lambda$502020852`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_accept_accept))
    }
    /**
     * Unlike the others, this one has no RowScope receiver, so it fits slots that are not rows.
     */
    internal val `lambda$60862722`: @Composable () -> Unit = {
        Text(stringResource(R.string.mesh_accept_codePlaceholder))
    }
    internal val `lambda$1991347179`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_accept_continue))
    }
}
