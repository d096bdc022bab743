package com.seldafen.app.assistant

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.outlined.Create
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
   * plain ones fill icon, title or placeholder slots.
   */
  internal val `lambda$-1882756809`: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Create,
        contentDescription = stringResource(R.string.ask_new_chat),
    )
  }

  internal val `lambda$462142325`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ask_stop))
  }

  internal val `lambda$-1271440192`: @Composable () -> Unit = {
    // ask_dismiss is both this icon's content description and a visible button label
    // further down, so editing that string changes both.
    Icon(
        imageVector = Icons.Filled.Clear,
        contentDescription = stringResource(R.string.ask_dismiss),
    )
  }

  internal val `lambda$1404489238`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.ask_input_placeholder))
  }

  internal val `lambda$1980250107`: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Send,
        contentDescription = stringResource(R.string.ask_send),
    )
  }

  internal val `lambda$-1058824254`: @Composable () -> Unit = {
    // This title, together with the send and don't-send labels that follow, makes up the
    // text of the diagnostics consent dialog.
    Text(text = stringResource(R.string.ask_diag_consent_title))
  }

  internal val `lambda$-1500462725`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ask_diag_send))
  }

  internal val `lambda$1444094461`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ask_diag_dont_send))
  }

  internal val `lambda$-98224178`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.ask_account_number_title))
  }

  internal val `lambda$1318001927`: @Composable RowScope.() -> Unit = {
    // Same string as the Clear icon's description above, here shown as visible button
    // text.
    Text(text = stringResource(R.string.ask_dismiss))
  }

  internal val `lambda$1015603327`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ask_handoff_continue))
  }

  internal val `lambda$141937725`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ask_handoff_not_now))
  }

  /**
   * Title for the handoff dialog. Its continue and not-now labels are defined just above.
   */
  internal val `lambda$-1123803880`: @Composable () -> Unit = {
    Text(text = stringResource(R.string.ask_handoff_title))
  }

  internal val `lambda$784649055`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ask_unreachable_email))
  }
}
