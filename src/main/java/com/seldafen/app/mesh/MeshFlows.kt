/*
 * Text labels for mesh flow buttons, read from string resources inside a row.
 * shareWithPersonButtonText shows the same resource as shareWithPersonText, so both change
 * together.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

@Composable
fun RowScope.shareWithPersonButtonText() = Text(text = stringResource(id = R.string.mesh_deviceDetail_shareWithPerson))

@Composable
fun RowScope.acceptDismissText() = Text(text = stringResource(id = R.string.mesh_accept_dismiss))
