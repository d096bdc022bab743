/*
 * Holds two composable label lambdas for a RowScope content slot, each drawing one string resource
 * as Text; both are vars, so callers can reassign them.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

internal object ComposableSingletonsMeshYourDevicesHintKt {
  internal var openDevicesLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.mesh_yourDevices_openDevices))
  }

  internal var enterCodeLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.mesh_yourDevices_enterCode))
  }
}
