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
  internal val newChatIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Create,
        contentDescription = stringResource(R.string.ask_new_chat),
    )
  }

  internal val stopLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ask_stop))
  }

  internal val dismissIcon: @Composable () -> Unit = {
    // ask_dismiss is both this icon's content description and a visible button label
    // further down, so editing that string changes both.
    Icon(
        imageVector = Icons.Filled.Clear,
        contentDescription = stringResource(R.string.ask_dismiss),
    )
  }

  internal val inputPlaceholder: @Composable () -> Unit = {
    Text(text = stringResource(R.string.ask_input_placeholder))
  }

  internal val sendIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Send,
        contentDescription = stringResource(R.string.ask_send),
    )
  }

  internal val diagConsentTitle: @Composable () -> Unit = {
    // This title, together with the send and don't-send labels that follow, makes up the
    // text of the diagnostics consent dialog.
    Text(text = stringResource(R.string.ask_diag_consent_title))
  }

  internal val diagSendLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ask_diag_send))
  }

  internal val diagDontSendLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ask_diag_dont_send))
  }

  internal val accountNumberTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.ask_account_number_title))
  }

  internal val dismissLabel: @Composable RowScope.() -> Unit = {
    // Same string as the Clear icon's description above, here shown as visible button
    // text.
    Text(text = stringResource(R.string.ask_dismiss))
  }

  internal val handoffContinueLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ask_handoff_continue))
  }

  internal val handoffNotNowLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ask_handoff_not_now))
  }

  /**
   * Title for the handoff dialog. Its continue and not-now labels are defined just above.
   */
  internal val handoffTitle: @Composable () -> Unit = {
    Text(text = stringResource(R.string.ask_handoff_title))
  }

  internal val emailSupportLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ask_unreachable_email))
  }
}
