/*
 * Holds one prebuilt info-icon lambda, which is created once through composableLambdaInstance and
 * reused on every composition. The opt-in at file level is needed to call that compiler API.
 */
@file:OptIn(ComposeCompilerApi::class)

package com.seldafen.app.assistant

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/** Composable singletons holder class for ask entry button: the button's icon. */
internal object ComposableSingletonsAskEntryButton {
  /**
   * The cast turns the returned lambda wrapper back into a plain composable function type for
   * callers.
   */
  internal val infoIcon: @Composable () -> Unit =
      composableLambdaInstance(
          key = 1953362149,
          tracked = false,
          block = @Composable fun() {
            // The description text comes from rememberAskKeyText rather than stringResource.
            Icon(
                imageVector = Icons.Filled.Info,
                contentDescription = rememberAskKeyText().textOr("ask.title", ""),
            )
          },
      ) as @Composable () -> Unit
}
