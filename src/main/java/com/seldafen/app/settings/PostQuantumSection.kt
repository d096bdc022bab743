package com.seldafen.app.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.seldafen.app.R
import com.seldafen.tunnel.service.TunnelRuntime

/**
 * The post-quantum card in settings: its title and footer, and whether the live session's key
 * exchange is post-quantum.
 */
@Composable
internal fun PostQuantumSection() {
    val pqOn by TunnelRuntime.pqOn.collectAsState()
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            ComposableSingletonsSettingsScreenKt.postQuantumTitleAndFooter(this)
            Text(
                text = stringResource(
                    if (pqOn) R.string.quantum_explainer_pq_on else R.string.quantum_explainer_pq_off,
                ),
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
    }
}
