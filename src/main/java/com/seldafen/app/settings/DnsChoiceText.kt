package com.seldafen.app.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.seldafen.app.R
import com.seldafen.core.wire.DNSChoice

/** The name of a DNS choice as the picker lists it. */
@Composable
internal fun dnsChoiceLabel(choice: DNSChoice): String = stringResource(
    when (choice) {
        DNSChoice.AUTOMATIC -> R.string.settings_dns_automatic
        DNSChoice.AD_GUARD -> R.string.settings_dns_adguard
        DNSChoice.AD_GUARD_FAMILY -> R.string.settings_dns_adguard_family
        DNSChoice.CLOUDFLARE_MALWARE -> R.string.settings_dns_cloudflare_malware
        DNSChoice.CLOUDFLARE_FAMILY -> R.string.settings_dns_cloudflare_family
        DNSChoice.QUAD9 -> R.string.settings_dns_quad9
        DNSChoice.CUSTOM -> R.string.settings_dns_custom
    },
)

/** The line under a DNS choice's name in the picker. */
@Composable
internal fun dnsChoiceDetail(choice: DNSChoice): String = stringResource(
    when (choice) {
        DNSChoice.AUTOMATIC -> R.string.settings_dns_automatic_detail
        DNSChoice.AD_GUARD -> R.string.settings_dns_adguard_detail
        DNSChoice.AD_GUARD_FAMILY -> R.string.settings_dns_adguard_family_detail
        DNSChoice.CLOUDFLARE_MALWARE -> R.string.settings_dns_cloudflare_malware_detail
        DNSChoice.CLOUDFLARE_FAMILY -> R.string.settings_dns_cloudflare_family_detail
        DNSChoice.QUAD9 -> R.string.settings_dns_quad9_detail
        DNSChoice.CUSTOM -> R.string.settings_dns_custom_detail
    },
)
