/*
 * Renders one entry of a DNS choice list inside a lazy list. Each entry is a clickable row with a
 * radio button, a label and a detail line, and, under the custom entry, a text field for custom
 * endpoints. The class holds the list items, the current settings state and two mutable states for
 * the custom text and its validation result. Both states are passed to the field's change handler,
 * and the field reads them back on each recomposition. Both a row click and a radio click report
 * the choice through onChoose.
 */
package com.seldafen.app.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.seldafen.core.wire.DNSChoice

/**
 * Row for one DNS choice: a selectable radio row, plus the custom endpoint input when the
 * custom choice is active (not on TV). On TV the custom row is hidden unless already selected.
 */
internal class DnsPickerItemContent(
    private val items: List<Any?>,
    private val isTv: Boolean,
    private val state: SettingsUiState,
    private val onChoose: (DNSChoice) -> Unit,
    private val onCustomSaved: (List<String>) -> Unit,
    private val customText: androidx.compose.runtime.MutableState<String>,
    private val validation: androidx.compose.runtime.MutableState<SettingsPresenter.CustomDnsInput>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast assumes every item is a DNSChoice. Any other item type throws
        // ClassCastException.
        val choice = items[index] as DNSChoice
        // On TV the custom entry emits nothing unless custom is already the stored DNS, so a TV
        // user can see it but cannot newly pick it.
        if (choice == DNSChoice.CUSTOM && isTv && state.tunnelSettings.dns != DNSChoice.CUSTOM) {
            return
        }
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onChoose(choice) }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Checked when the stored DNS equals this row's choice, so only the matching row
                // shows as selected.
                RadioButton(
                    selected = state.tunnelSettings.dns == choice,
                    onClick = { onChoose(choice) },
                )
                Column(modifier = Modifier.padding(start = 4.dp)) {
                    Text(
                        text = dnsChoiceLabel(choice),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        text = dnsChoiceDetail(choice),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The field appears only for the custom row, only when custom is the stored choice,
            // and only off TV. On TV a stored custom choice shows the row but no input.
            if (choice == DNSChoice.CUSTOM && state.tunnelSettings.dns == DNSChoice.CUSTOM && !isTv) {
                val customValidation = validation.value
                // Error styling turns on if validation reports a refused entry or says some input
                // was dropped. Either condition alone is enough.
                val customHasErr = customValidation.firstRefusal != null ||
                    customValidation.droppedSomeInput
                // The field shows customText, so the typed text survives recomposition as long as
                // the caller keeps that state.
                OutlinedTextField(
                    value = customText.value,
                    onValueChange = DnsPickerCustomSaved(onCustomSaved, customText, validation),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 40.dp, end = 0.dp, top = 0.dp, bottom = 8.dp)
                        .testTag("settings.dns.customInput"),
                    label = { Text("Custom DNS endpoints") },
                    supportingText = { DnsPickerInvalidText(validation) },
                    isError = customHasErr,
                )
            }
        }
    }
}
