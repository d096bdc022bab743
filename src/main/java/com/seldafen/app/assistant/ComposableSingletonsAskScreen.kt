@file:OptIn(ComposeCompilerApi::class)

package com.seldafen.app.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.outlined.Create
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposeCompilerApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.seldafen.app.R

/**
 * Composable singletons holder class for ask screen: icons and labels for its buttons,
 * input placeholder and dialog titles.
 */
internal object ComposableSingletonsAskScreen {
  /**
   * None of these blocks captures outside values, so each is built once and the same instance is
   * reused on every composition. Those with a RowScope receiver fill button content slots, and the
   * plain ones fill icon, title or placeholder slots. Keys must stay distinct within this object,
   * because each key identifies its block's group.
   */
  internal val `lambda$-1882756809`: @Composable () -> Unit =
      composableLambdaInstance(
          key = -1882756809,
          tracked = false,
          block = @Composable fun() {
            Icon(
                imageVector = Icons.Outlined.Create,
                contentDescription = stringResource(R.string.ask_new_chat),
            )
          },
      ) as @Composable () -> Unit

  internal val `lambda$462142325`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = 462142325,
          tracked = false,
          block = @Composable fun RowScope.() {
            Text(text = stringResource(R.string.ask_stop))
          },
      ) as @Composable RowScope.() -> Unit

  internal val `lambda$-1271440192`: @Composable () -> Unit =
      composableLambdaInstance(
          key = -1271440192,
          tracked = false,
          block = @Composable fun() {
            // ask_dismiss is both this icon's content description and a visible button label
            // further down, so editing that string changes both.
            Icon(
                imageVector = Icons.Filled.Clear,
                contentDescription = stringResource(R.string.ask_dismiss),
            )
          },
      ) as @Composable () -> Unit

  internal val `lambda$1404489238`: @Composable () -> Unit =
      composableLambdaInstance(
          key = 1404489238,
          tracked = false,
          block = @Composable fun() {
            Text(text = stringResource(R.string.ask_input_placeholder))
          },
      ) as @Composable () -> Unit

  internal val `lambda$1980250107`: @Composable () -> Unit =
      composableLambdaInstance(
          key = 1980250107,
          tracked = false,
          block = @Composable fun() {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Send,
                contentDescription = stringResource(R.string.ask_send),
            )
          },
      ) as @Composable () -> Unit

  internal val `lambda$-1058824254`: @Composable () -> Unit =
      composableLambdaInstance(
          key = -1058824254,
          tracked = false,
          block = @Composable fun() {
            // This title, together with the send and don't-send labels that follow, makes up the
            // text of the diagnostics consent dialog.
            Text(text = stringResource(R.string.ask_diag_consent_title))
          },
      ) as @Composable () -> Unit

  internal val `lambda$-1500462725`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = -1500462725,
          tracked = false,
          block = @Composable fun RowScope.() {
            Text(text = stringResource(R.string.ask_diag_send))
          },
      ) as @Composable RowScope.() -> Unit

  internal val `lambda$1444094461`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = 1444094461,
          tracked = false,
          block = @Composable fun RowScope.() {
            Text(text = stringResource(R.string.ask_diag_dont_send))
          },
      ) as @Composable RowScope.() -> Unit

  internal val `lambda$-98224178`: @Composable () -> Unit =
      composableLambdaInstance(
          key = -98224178,
          tracked = false,
          block = @Composable fun() {
            Text(text = stringResource(R.string.ask_account_number_title))
          },
      ) as @Composable () -> Unit

  internal val `lambda$1318001927`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = 1318001927,
          tracked = false,
          block = @Composable fun RowScope.() {
            // Same string as the Clear icon's description above, here shown as visible button
            // text.
            Text(text = stringResource(R.string.ask_dismiss))
          },
      ) as @Composable RowScope.() -> Unit

  internal val `lambda$1015603327`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = 1015603327,
          tracked = false,
          block = @Composable fun RowScope.() {
            Text(text = stringResource(R.string.ask_handoff_continue))
          },
      ) as @Composable RowScope.() -> Unit

  internal val `lambda$141937725`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = 141937725,
          tracked = false,
          block = @Composable fun RowScope.() {
            Text(text = stringResource(R.string.ask_handoff_not_now))
          },
      ) as @Composable RowScope.() -> Unit

  /**
   * Title for the handoff dialog. Its continue and not-now labels are defined just above.
   */
  internal val `lambda$-1123803880`: @Composable () -> Unit =
      composableLambdaInstance(
          key = -1123803880,
          tracked = false,
          block = @Composable fun() {
            Text(text = stringResource(R.string.ask_handoff_title))
          },
      ) as @Composable () -> Unit

  internal val `lambda$784649055`: @Composable RowScope.() -> Unit =
      composableLambdaInstance(
          key = 784649055,
          tracked = false,
          block = @Composable fun RowScope.() {
            Text(text = stringResource(R.string.ask_unreachable_email))
          },
      ) as @Composable RowScope.() -> Unit
}
