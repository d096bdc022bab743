package com.seldafen.app.devices

import android.text.format.DateFormat
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.seldafen.app.R
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
private fun AddressRow(label: String, value: String, isTv: Boolean) {
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        CopyableDetailRow(value, value, isTv, label)
    }
}

@Composable
private fun PublicProbeRow(label: String, probe: PublicProbeState, connected: Boolean, isTv: Boolean) {
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        when (probe) {
            PublicProbeState.Checking -> Text(stringResource(R.string.devices_addresses_checking))
            PublicProbeState.Failed -> Text(
                stringResource(R.string.devices_addresses_failed),
                color = MaterialTheme.colorScheme.error,
            )
            is PublicProbeState.None -> Text(
                stringResource(
                    if (probe.why == PublicProbeNoneWhy.TUNNEL_HAS_NONE)
                        R.string.devices_addresses_noneTunnel
                    else
                        R.string.devices_addresses_none
                )
            )
            is PublicProbeState.Found -> {
                CopyableDetailRow(probe.ip, probe.ip, isTv, label)
                // The via-tunnel note appears only while connected.
                if (connected) {
                    Text(
                        stringResource(R.string.devices_addresses_viaTunnel),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun networkLabel(kind: NetworkKind): String = when (kind) {
    NetworkKind.WIFI -> stringResource(R.string.devices_addresses_network_wifi)
    NetworkKind.CELLULAR -> stringResource(R.string.devices_addresses_network_cellular)
    NetworkKind.ETHERNET -> stringResource(R.string.devices_addresses_network_ethernet)
    NetworkKind.OTHER -> stringResource(R.string.devices_addresses_network_other)
    NetworkKind.NONE -> stringResource(R.string.devices_addresses_network_none)
}

@Composable
private fun checkedAtLabel(epochSeconds: Long): String {
    val context = LocalContext.current
    // The time is converted in the device's current zone, and the date part is dropped.
    val time = Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalTime()
    // The pattern follows the device's 12/24-hour setting rather than the locale, so 14:05 appears
    // as "14:05" or "2:05 PM".
    val pattern = if (DateFormat.is24HourFormat(context)) "HH:mm" else "h:mm a"
    return stringResource(
        R.string.devices_addresses_checkedAt,
        DateTimeFormatter.ofPattern(pattern).format(time),
    )
}

@Composable
private fun formatAddedDate(epochSeconds: Long): String {
    val date = Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalDate()
    // The day-month-year order is fixed for every locale; only the month abbreviation is
    // localized. For example, epoch 0 viewed in UTC gives "1 Jan 1970".
    return DateTimeFormatter.ofPattern("d MMM yyyy").format(date)
}
