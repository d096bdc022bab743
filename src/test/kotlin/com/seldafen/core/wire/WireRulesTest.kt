/*
 * Tests pure wire helpers with no Android runtime: how server error bodies, push reasons and
 * network ids map to ReasonCode, grouped formatting of typed codes with caret tracking,
 * TunnelSettings parsing and encoding, the split-app toggle, and Voucher's JSON form.
 */
package com.seldafen.core.wire

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WireRulesTest {
    @Test
    fun reasonCodesFromErrorBodies() {
        // A known error name maps to its code, and extra fields are ignored.
        assertEquals(ReasonCode.CP_SEAT_LIMIT, ReasonCode.fromErrorBody("""{"error":"seat_limit","extra":1}"""))
        // An unknown error name gives CP_INTERNAL, while a body that is not JSON, or is empty,
        // gives CP_UNREACHABLE.
        assertEquals(ReasonCode.CP_INTERNAL, ReasonCode.fromErrorBody("""{"error":"no_such_code"}"""))
        assertEquals(ReasonCode.CP_UNREACHABLE, ReasonCode.fromErrorBody("<html>"))
        assertEquals(ReasonCode.CP_UNREACHABLE, ReasonCode.fromErrorBody(""))
        // Any push reason, even an unknown one, gives SESSION_REVOKED.
        assertEquals(ReasonCode.SESSION_REVOKED, ReasonCode.fromPushReason("anything"))
        assertEquals(ReasonCode.NET_DEGRADED, ReasonCode.fromNetId("net.working"))
    }

    @Test
    fun groupedFormatKeepsTheCaretOnTheSameRawCharacter() {
        // Strips '-' and regroups in fours, so "ABCDEFG" gives "ABCD-EFG"; a group size of 0
        // leaves the text ungrouped.
        val format = { raw: String -> GroupedFormat.format(GroupedFormat.unformat(raw, '-'), 4, '-') }
        assertEquals("ABCD-EFG", format("ABCDEFG"))
        assertEquals("ABCDEFG", GroupedFormat.format("ABCDEFG", 0, '-'))
        // typing "E" after "ABCD" with the caret at the end: the caret lands after "E", past the separator
        assertEquals(GroupedFormat.Edit("ABCD-E", 6), GroupedFormat.reformat("ABCDE", 5, '-', format))
        // caretOffset maps a raw-character count into the formatted text: 4 stays 4, just before
        // the separator, and 99 clamps to the end, 8.
        assertEquals(4, GroupedFormat.caretOffset("ABCD-EFG", 4, '-'))
        assertEquals(8, GroupedFormat.caretOffset("ABCD-EFG", 99, '-'))
    }

    @Test
    fun tunnelSettingsParseAndEncode() {
        // Commas, semicolons, newlines and spaces all separate, and empty entries are dropped.
        assertEquals(listOf("1.2.3.4", "5.6.7.8", "::1"), TunnelSettings.parseServers(" 1.2.3.4,5.6.7.8 ;\n::1,, "))
        // Defaults encode to "{}", and an encoded value parses back to an equal TunnelSettings.
        assertEquals("{}", TunnelSettings().encode())
        val settings = TunnelSettings(killSwitch = true, customDNS = listOf("9.9.9.9"))
        assertEquals(settings, TunnelSettings.of(settings.encode()))
        // Unknown keys are ignored, but a wrongly typed value makes the whole parse null, as
        // non-JSON does.
        assertEquals(true, TunnelSettings.of("""{"killSwitch":true,"unknown":1}""")?.killSwitch)
        assertNull(TunnelSettings.of("""{"killSwitch":"yes"}"""))
        assertNull(TunnelSettings.of("not json"))
    }

    @Test
    fun splitToggleKeepsTheResolvedMode() {
        // Removing the only excluded app keeps the resolved mode EXCLUDE rather than dropping it.
        val toggled = TunnelSettings(excludedApps = listOf("a")).withSplitAppToggled("a")
        assertEquals(emptyList<String>(), toggled.excludedApps)
        assertEquals(SplitTunnelMode.EXCLUDE, toggled.effectiveSplitTunnelMode)
    }

    @Test
    fun voucherBytesTravelAsBase64() {
        // Byte arrays travel as Base64 strings: the nonce bytes 1 and 2 become "AQI=", and
        // decoding the JSON yields a Voucher equal to the one encoded.
        val voucher = Voucher("e1", byteArrayOf(1, 2), byteArrayOf(3), byteArrayOf(4), byteArrayOf(5), Tier.PRO, 10, 20)
        val json = Json.encodeToString(Voucher.serializer(), voucher)
        assertEquals(true, "\"nonce\":\"AQI=\"" in json)
        assertEquals(voucher, Json.decodeFromString(Voucher.serializer(), json))
    }
}
