/*
 * Holds prebuilt composable lambdas for the health screen: section headers, fixed-height spacers,
 * a device-unavailable message and a row label. Each is a val built once when the object is first
 * used, so every caller shares the same lambda instance. None captures anything from its caller,
 * and all text comes from string resources. The LazyItemScope lambdas are lazy-list item content,
 * and the RowScope one fills a row-scoped slot such as button content.
 */
package com.seldafen.app.health

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.seldafen.app.R

// Shared, capture-free composable content used by the health screen's list and buttons.
internal object ComposableSingletons {
  /**
   * Each header draws a 20dp gap, then a SectionTitle with its section's string.
   */
  val evidenceHeader: @Composable() (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(20.dp))
        SectionTitle(stringResource(R.string.health_section_evidence))
      }

  /**
   * Secondary-colored body text, for when device details cannot be shown.
   */
  val deviceUnavailableText: @Composable() (LazyItemScope.() -> Unit) = {
        Text(stringResource(R.string.health_device_unavailable),
            style = MaterialTheme.typography.bodyMedium, color =
            MaterialTheme.colorScheme.onSurfaceVariant)
      }

  val reportProblemLabel: @Composable() (RowScope.() -> Unit) = {
        Text(stringResource(R.string.health_report_problem))
      }

  val spacer24: @Composable() (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(24.dp))
      }

  /**
   * Draws the same 24dp gap as spacer24.
   */
  val spacer24Again: @Composable() (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(24.dp))
      }

  val deviceHeader: @Composable() (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(20.dp))
        SectionTitle(stringResource(R.string.health_section_device))
      }

  val alsoHeader: @Composable() (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(20.dp))
        SectionTitle(stringResource(R.string.health_section_also))
      }

  val recentHeader: @Composable() (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(20.dp))
        SectionTitle(stringResource(R.string.health_section_recent))
      }

  /**
   * A 16dp gap, smaller than the 20dp gap above each header.
   */
  val spacer16: @Composable() (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(16.dp))
      }

  val verdictHeader: @Composable() (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(20.dp))
        SectionTitle(stringResource(R.string.health_section_verdict))
      }

  val connectionHeader: @Composable() (LazyItemScope.() -> Unit) = {
        Spacer(Modifier.height(20.dp))
        SectionTitle(stringResource(R.string.health_section_connection))
      }
}
