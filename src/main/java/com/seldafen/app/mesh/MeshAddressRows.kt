package com.seldafen.app.mesh

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import com.seldafen.app.R

/**
 * A mesh device's full name and IPv4 address, one labelled row each; with [copyable], each
 * row has a copy button. Test tags are [testTagPrefix] + ".fullName" / ".addr4" (and ".copy").
 */
@Composable
fun MeshAddressRows(
    fullName: String,
    addr4: String,
    copyable: Boolean = true,
    testTagPrefix: String,
) {
    Column {
        AddressRow(stringResource(R.string.mesh_devices_fullName), fullName, copyable, "$testTagPrefix.fullName")
        AddressRow(stringResource(R.string.mesh_devices_addressV4), addr4, copyable, "$testTagPrefix.addr4")
    }
}

@Composable
private fun AddressRow(label: String, value: String, copyable: Boolean, tag: String) {
    val clipboard = LocalClipboardManager.current
    Row(
        modifier = Modifier.padding(vertical = 4.dp).testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.labelMedium)
            Text(value, fontFamily = FontFamily.Monospace)
        }
        // An empty value has nothing to copy.
        if (copyable && value.isNotEmpty()) {
            TextButton(
                onClick = { clipboard.setText(AnnotatedString(value)) },
                modifier = Modifier.testTag("$tag.copy"),
                content = ComposableSingletonsMeshAddressRowsKt.copyLabel,
            )
        }
    }
}
