/*
 * Renders the split-tunnel settings list in Compose from the view model's uiState. Three radio
 * rows choose between routing every app and including or excluding selected apps, and an optional
 * save error with a retry button follows them. When not routing all apps, the list adds hints, a
 * system-apps switch, a search field and a per-app checklist. Each user action calls a view model
 * method, and the resulting state comes back through uiState to recompose the list. App icons load
 * per row in a keyed effect, with a placeholder circle shown until a bitmap arrives.
 */
package com.seldafen.app.splittunnel

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.seldafen.app.R
import com.seldafen.app.demo.demoShowsPackageNames
import com.seldafen.core.wire.SplitTunnelMode

@Composable
fun SplitTunnelScreen(viewModel: SplitTunnelViewModel) {
    // Collection pauses while the lifecycle is below STARTED, and every read of state below
    // recomposes when a new value is emitted.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .testTag("splitTunnel.list"),
    ) {
        item {
            // The three selected flags never overlap: routeAllApps takes precedence, and only when
            // it is false does mode pick INCLUDE or EXCLUDE.
            ModeRow(
                selected = state.routeAllApps,
                title = stringResource(R.string.settings_split_tunnel_mode_all),
                body = stringResource(R.string.settings_split_tunnel_mode_all_body),
                testTag = "splitTunnel.mode.all",
                onClick = { viewModel.setRouteAllApps(true) },
            )
        }
        item {
            // With routeAllApps false and mode INCLUDE, only this row is selected; it stays
            // unselected while routeAllApps is true, even though mode is INCLUDE.
            ModeRow(
                selected = !state.routeAllApps && state.mode == SplitTunnelMode.INCLUDE,
                title = stringResource(R.string.settings_split_tunnel_mode_include),
                body = stringResource(R.string.settings_split_tunnel_mode_include_body),
                testTag = "splitTunnel.mode.include",
                onClick = { viewModel.setMode(SplitTunnelMode.INCLUDE) },
            )
        }
        item {
            ModeRow(
                selected = !state.routeAllApps && state.mode == SplitTunnelMode.EXCLUDE,
                title = stringResource(R.string.settings_split_tunnel_mode_exclude),
                body = stringResource(R.string.settings_split_tunnel_mode_exclude_body),
                testTag = "splitTunnel.mode.exclude",
                onClick = { viewModel.setMode(SplitTunnelMode.EXCLUDE) },
            )
        }

        // This item is added before the early return, so a save error and its retry button show in
        // every mode, including route-all.
        state.saveError?.let { message ->
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = viewModel::retrySave) {
                        Text(stringResource(R.string.settings_retry))
                    }
                }
            }
        }

        if (state.routeAllApps) {
            // This returns from the LazyColumn builder lambda, so no items after this point are
            // added; the list is then just the three mode rows plus any error row.
            return@LazyColumn
        }

        if (state.showsIncludeEmptyHint) {
            item {
                Text(
                    text = stringResource(R.string.settings_split_tunnel_include_empty_hint),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        item {
            Text(
                text = stringResource(R.string.settings_split_tunnel_no_effect_yet),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        item {
            ShowSystemAppsRow(
                checked = state.showSystemApps,
                onChange = { viewModel.setShowSystemApps(it) },
            )
            // The note shares the switch's lazy item, so turning the switch on or off adds or
            // removes both as one list entry.
            if (state.showSystemApps) {
                Text(
                    text = stringResource(R.string.settings_split_tunnel_system_apps_note),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("splitTunnel.systemAppsNote"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        item {
            // The field shows this local text and forwards every edit to the view model, so typing
            // does not wait for a round trip through uiState; it starts from the view model's query.
            val searchState = remember { mutableStateOf(viewModel.query.value) }
            OutlinedTextField(
                value = searchState.value,
                onValueChange = { text ->
                    searchState.value = text
                    viewModel.setQuery(text)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .testTag("splitTunnel.search"),
                label = { Text(stringResource(R.string.settings_split_tunnel_search)) },
            )
        }

        // While apps are loading, a single loading text replaces the whole app checklist.
        if (state.isLoadingApps) {
            item {
                Text(
                    text = stringResource(R.string.settings_split_tunnel_loading),
                    modifier = Modifier.padding(vertical = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            // Reading visibleApps once means the key lambda and the item content both index into
            // the same list.
            val visible = state.visibleApps
            // Keying by packageName keeps per-row state, such as AppIcon's remembered bitmap, with
            // its app when filtering shifts indices. LazyColumn requires unique keys, so two
            // entries with the same package name would fail.
            items(visible.size, key = { index -> visible[index].packageName }) { index ->
                val app = visible[index]
                // The checkbox reflects selectedApps from the view model, so it only changes after
                // toggleApp produces new state.
                val checked = app.packageName in state.selectedApps
                // Both the row click and the checkbox call toggleApp, and a tap lands on one or
                // the other, so each tap toggles once.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { viewModel.toggleApp(app.packageName) }
                        .padding(vertical = 8.dp)
                        .testTag("splitTunnel.app.${app.packageName}"),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { viewModel.toggleApp(app.packageName) },
                    )
                    AppIcon(
                        packageName = app.packageName,
                        modifier = Modifier.padding(start = 4.dp),
                    )
                    Column(modifier = Modifier.padding(start = 12.dp)) {
                        Text(text = app.label, style = MaterialTheme.typography.bodyLarge)
                        // The package name line is added under the label only when
                        // demoShowsPackageNames returns true.
                        if (demoShowsPackageNames()) {
                            Text(text = app.packageName, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Holds no state itself: the switch shows checked and reports changes through onChange, so the
 * caller's state decides what is displayed.
 */
@Composable
fun ShowSystemAppsRow(checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .testTag("splitTunnel.showSystemApps"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.settings_split_tunnel_show_system_apps),
            style = MaterialTheme.typography.bodyMedium,
        )
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            modifier = Modifier.testTag("splitTunnel.showSystemApps.control"),
        )
    }
}

/**
 * The row's selectable modifier and the RadioButton both call onClick. The button's tag extends
 * the row's, for example "splitTunnel.mode.all.control".
 */
@Composable
fun ModeRow(
    selected: Boolean,
    title: String,
    body: String,
    testTag: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick)
            .padding(vertical = 8.dp)
            .testTag(testTag),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick,
            modifier = Modifier.testTag("$testTag.control"),
        )
        Column(modifier = Modifier.padding(start = 8.dp)) {
            Text(text = title, style = MaterialTheme.typography.titleSmall)
            Text(text = body, style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable
private fun AppIcon(packageName: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keying remember on packageName resets the bitmap to null when the package changes, so a
    // recycled row never shows the previous app's icon.
    val bitmap = remember(packageName) { mutableStateOf<Bitmap?>(null) }
    // The effect restarts when packageName changes, cancelling the earlier load; if load yields
    // null, the placeholder stays.
    LaunchedEffect(packageName) {
        bitmap.value = AppIconLoader.load(context, packageName)
    }
    val icon = bitmap.value
    if (icon != null) {
        // The content description is null because the label text beside the icon already names the
        // app.
        Image(
            bitmap = icon.asImageBitmap(),
            contentDescription = null,
            modifier = modifier.size(32.dp),
        )
    } else {
        // The placeholder matches the icon's 32dp size, so the row layout does not shift when the
        // bitmap arrives.
        Box(
            modifier = modifier
                .size(32.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
        )
    }
}
