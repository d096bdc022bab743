/*
 * Holds fixed pieces of the TV account screen as composable lambdas stored in vals, so each lambda
 * object is built once, when the object is first used, and can then be passed as item or slot
 * content. The LazyItemScope blocks are gaps, a hint and the about section, shaped for lazy list
 * items. The BoxScope blocks are row, label and card content for containers whose content lambda
 * has a BoxScope receiver. No block reads outside state: text comes from string resources and
 * styling from MaterialTheme, so each block renders under whatever theme and locale surround its
 * call site.
 */
package com.seldafen.app.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R

/**
 * Stateless composable blocks of the TV account screen, created once and shared.
 */
object ComposableSingletonsTvAccountScreenKt {
  /**
   * Spacers take a LazyItemScope receiver only so they can be handed to a lazy list item; they use
   * nothing from that scope and just add a fixed vertical gap.
   */
  internal val spacer8: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(8.dp))
  }

  internal val spacer12: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(12.dp))
  }

  /**
   * Emits two children into one item, the text and then a 12dp gap, so the gap belongs to this
   * item rather than to a separate one; the test tag lets UI tests find the hint.
   */
  internal val pendingApprovalHint: @Composable LazyItemScope.() -> Unit = {
    val text = stringResource(R.string.mesh_devices_pendingHint)
    val style = MaterialTheme.typography.bodyMedium
    Text(text = text, modifier = Modifier.testTag("tv.mesh.pendingSelf"), style = style)
    Spacer(modifier = Modifier.height(12.dp))
  }

  internal val settingsRow: @Composable BoxScope.() -> Unit = {
    Row(modifier = Modifier.padding(20.dp).fillMaxWidth(), horizontalArrangement =
        Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      // weight(1F) gives the label all the width left after the trailing glyph is measured, so the
      // glyph sits at the row's end; the sign-out, delete and pair rows use the same pattern.
      Text(text = stringResource(R.string.tv_account_settings), modifier = Modifier.weight(1F),
          style = MaterialTheme.typography.titleMedium)
      Text(text = "\u203a", style = MaterialTheme.typography.titleMedium)
    }
  }

  internal val spacer12Again: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(12.dp))
  }

  internal val spacer20: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(20.dp))
  }

  internal val signOutRow: @Composable BoxScope.() -> Unit = {
    Row(modifier = Modifier.padding(20.dp).fillMaxWidth(), horizontalArrangement =
        Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      Text(text = stringResource(R.string.tv_account_sign_out), modifier = Modifier.weight(1F),
          style = MaterialTheme.typography.titleMedium)
      Text(text = "\u203a", style = MaterialTheme.typography.titleMedium)
    }
  }

  internal val spacer20Again: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(20.dp))
  }

  /**
   * Same layout as the other action rows, but both texts use the theme's error color so this row
   * stands apart.
   */
  internal val deleteAccountRow: @Composable BoxScope.() -> Unit = {
    Row(modifier = Modifier.padding(20.dp).fillMaxWidth(), horizontalArrangement =
        Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      Text(text = stringResource(R.string.tv_account_delete), modifier = Modifier.weight(1F),
          color = MaterialTheme.colorScheme.error,
          style = MaterialTheme.typography.titleMedium)
      Text(text = "\u203a", color = MaterialTheme.colorScheme.error,
          style = MaterialTheme.typography.titleMedium)
    }
  }

  internal val spacer20Third: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(20.dp))
  }

  /**
   * Wraps TvAboutSection so it can be passed as lazy item content with no arguments.
   */
  internal val aboutSectionItem: @Composable LazyItemScope.() -> Unit = {
    TvAboutSection()
  }

  internal val spacer32: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(32.dp))
  }

  /**
   * The terms and privacy labels share 16dp by 10dp padding; refreshLabel below uses 8dp
   * vertically, so it comes out shorter.
   */
  internal val termsLabel: @Composable BoxScope.() -> Unit = {
    Text(text = stringResource(R.string.tv_account_terms),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
  }

  internal val privacyLabel: @Composable BoxScope.() -> Unit = {
    Text(text = stringResource(R.string.tv_account_privacy),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
  }

  internal val refreshLabel: @Composable BoxScope.() -> Unit = {
    Text(text = stringResource(R.string.tv_account_refresh),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
  }

  /**
   * Stacks the title over the body, aligned to the top start; the body uses onSurfaceVariant so it
   * reads as secondary to the title.
   */
  internal val upgradeCard: @Composable BoxScope.() -> Unit = {
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
      Text(text = stringResource(R.string.tv_account_upgrade_title),
          style = MaterialTheme.typography.titleMedium)
      Text(text = stringResource(R.string.tv_account_upgrade_body),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodyMedium)
    }
  }

  /**
   * Pairing row, laid out like settingsRow but with its own label resource.
   */
  internal val pairRow: @Composable BoxScope.() -> Unit = {
    Row(modifier = Modifier.padding(20.dp).fillMaxWidth(), horizontalArrangement =
        Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      Text(text = stringResource(R.string.tv_account_pair), modifier = Modifier.weight(1F),
          style = MaterialTheme.typography.titleMedium)
      Text(text = "\u203a", style = MaterialTheme.typography.titleMedium)
    }
  }
}
