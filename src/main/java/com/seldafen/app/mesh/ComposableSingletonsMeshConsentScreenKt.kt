/*
 * Stores the consent screen's title item and two button labels as composable lambdas in object
 * properties, so each is created once and reused; each takes its text from string resources when
 * composed.
 */
package com.seldafen.app.mesh

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.seldafen.app.R

// Title item and button contents of the mesh consent screen.
internal object ComposableSingletonsMeshConsentScreenKt {
    /**
     * The LazyItemScope receiver lets this be passed straight to a lazy list item; the Spacer has
     * no size of its own, so its 12dp top padding alone makes the gap below the headline.
     */
    internal val consentTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.mesh_consent_title),
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(Modifier.padding(top = 12.dp))
    }
    internal val notNowLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_consent_notNow))
    }
    internal val understandLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.mesh_consent_understand))
    }
}
