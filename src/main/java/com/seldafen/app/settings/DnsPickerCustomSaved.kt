/*
 * Stores saved custom DNS text, validates it, and records the result before forwarding.
 */
package com.seldafen.app.settings

import androidx.compose.runtime.MutableState

internal class DnsPickerCustomSaved(
    private val onCustomSaved: (List<String>) -> Unit,
    private val customText: MutableState<String>,
    private val validation: MutableState<SettingsPresenter.CustomDnsInput>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        customText.value = text
        val parsed = SettingsPresenter.validateCustomDns(text)
        validation.value = parsed
        // Only the accepted entries are forwarded; refusals remain in the validation state.
        onCustomSaved(validation.value.accepted)
    }
}
