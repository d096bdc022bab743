package com.seldafen.app.account

import android.app.Activity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.hardware.biometrics.BiometricManager
import com.seldafen.app.AppHost
import com.seldafen.app.ComposeTestSupport
import com.seldafen.app.OnStandIns
import com.seldafen.app.R
import com.seldafen.stubs.server.ControlPlaneStub
import com.seldafen.stubs.StubKeys
import com.seldafen.stubs.server.Device
import com.seldafen.stubs.server.PairCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** The account screen's jobs, from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest : OnStandIns() {
    /**
     * Opens the account screen, signed out: the app keeps its account across the tests of this
     * class (one process), so a test that left one signed in is signed out first.
     */
    private fun openAccountSignedOut(activity: Activity) {
        AppHost.click(activity, "Open account")
        // scrollTo returns null when there is no sign-out control, that is, when the screen is
        // already signed out. Only in that case is the sign-out step skipped.
        if (ComposeTestSupport.scrollTo(activity.window.decorView, "account.identity.signout") != null) {
            AppHost.click(activity, "account.identity.signout")
            // Waiting for the no-account text makes the sign-out finish before the caller goes on.
            AppHost.await(activity, activity.getString(R.string.account_identity_noAccount))
        }
    }

    /** Opens the account screen and creates an account there; the number it shows. */
    private fun createAccount(activity: Activity): String {
        openAccountSignedOut(activity)
        // The create title is clicked on two successive steps. The second click leads to the
        // data-use disclosure, which is accepted next.
        AppHost.click(activity, activity.getString(R.string.account_create_title))
        AppHost.click(activity, activity.getString(R.string.account_create_title))
        AppHost.acceptDataUse(activity)
        val texts = AppHost.await(activity, activity.getString(R.string.account_create_yourNumber))
        // The number is the text that follows the "your number" label, with every non-digit
        // dropped. For example, "1234 5678 9012 3456" becomes "1234567890123456".
        val number = texts[texts.indexOf(activity.getString(R.string.account_create_yourNumber)) + 1].filter { it.isDigit() }
        // Back leaves the number screen for the account home.
        activity.onBackPressed()
        // The account home shows the number masked.
        AppHost.await(activity, "•••• " + number.takeLast(4))
        return number
    }

    /**
     * The number is typed twice, once on the first delete step and once on its confirmation. After
     * the commit, the home must show no account and no text ending in the number's last four
     * digits, which the masked form would carry.
     */
    @Test
    fun deleteSignsOutAtOnce() {
        val activity = AppHost.launch()
        val number = createAccount(activity)
        AppHost.click(activity, activity.getString(R.string.account_deleteAccount))
        AppHost.type(activity, "account.delete.input", number)
        AppHost.click(activity, activity.getString(R.string.account_continue))
        AppHost.type(activity, "account.delete.confirm.input", number)
        AppHost.click(activity, "account.delete.confirm")
        AppHost.await(activity, activity.getString(R.string.account_delete_committed))
        AppHost.click(activity, activity.getString(R.string.account_done))
        val home = AppHost.await(activity, activity.getString(R.string.account_identity_noAccount))
        assertFalse(home.toString(), home.any { it.endsWith(number.takeLast(4)) })
    }

    @Test
    fun signOutLeavesTheAccount() {
        val activity = AppHost.launch()
        val number = createAccount(activity)
        AppHost.click(activity, "account.identity.signout")
        AppHost.await(activity, activity.getString(R.string.account_identity_noAccount))
        // Sign-out only detaches this device: the account is still at the stub, now with no
        // devices. The !! fails the test if the account itself were gone.
        assertTrue(ControlPlaneStub.shared().state.account(number)!!.devices.isEmpty())
    }

    @Test
    fun signInOnAFullAccountTakesTheChosenSeat() {
        val stub = ControlPlaneStub.shared()
        // An account whose every seat another device holds.
        val (number, freed) = synchronized(stub.state) {
            val account = stub.state.newAccount()
            // Fills every seat with another device. freed is the first device's hash, and it is
            // the seat the test later picks. With a seatsMax of 3, for example, three devices are
            // linked and no seat is left.
            val others = (1..account.seatsMax).map { deviceOn(account.number, "android") {} }
            account.number to others.first().hash
        }
        val activity = AppHost.launch()
        openAccountSignedOut(activity)
        AppHost.click(activity, activity.getString(R.string.account_signIn))
        AppHost.type(activity, "account.link.input", number)
        AppHost.click(activity, "account.link.continue")
        AppHost.acceptDataUse(activity)
        AppHost.await(activity, activity.getString(R.string.account_seatPicker_intro))
        // The seat picker's rows are tagged with the device hash.
        AppHost.click(activity, "account.link.seatPicker.$freed")
        AppHost.click(activity, "account.link.confirm")
        AppHost.await(activity, activity.getString(R.string.account_link_committed))
        val account = stub.state.account(number)!!
        // The picked device leaves and this device takes its place, so the number of devices stays
        // at seatsMax.
        assertFalse(freed in account.devices)
        assertEquals(account.seatsMax, account.devices.size)
    }

    @Test
    fun aWrongAccountNumberIsRefused() {
        val activity = AppHost.launch()
        openAccountSignedOut(activity)
        AppHost.click(activity, activity.getString(R.string.account_signIn))
        val unknown = activity.getString(R.string.account_linkError_accountUnknown)
        // Too short: refused before any request.
        AppHost.type(activity, "account.link.input", "1234")
        AppHost.click(activity, "account.link.continue")
        AppHost.acceptDataUse(activity)
        // The same account-unknown message serves both refusals.
        AppHost.await(activity, unknown)
        // Well formed, but no account holds it: the server refuses.
        AppHost.click(activity, "topbar.up")
        AppHost.click(activity, activity.getString(R.string.account_signIn))
        // Checks that the first error is gone before the second attempt, so the next await cannot
        // pass on the stale message.
        assertFalse(unknown in AppHost.screen(activity))
        AppHost.type(activity, "account.link.input", ControlPlaneStub.shared().state.newAccountNumber())
        AppHost.click(activity, "account.link.continue")
        AppHost.await(activity, unknown)
    }

    @Test
    fun changeNumberMovesTheAccountToANewNumber() {
        val activity = AppHost.launch()
        // A device with no screen lock: the change needs no prompt.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val old = createAccount(activity)
        AppHost.click(activity, "account.identity.changeNumber")
        AppHost.click(activity, "account.changeNumber.continue")
        val shown = AppHost.await(activity, activity.getString(R.string.numberChange_show_title))
        // The new number is the text right after the body string, reduced to its digits.
        val new = shown[shown.indexOf(activity.getString(R.string.numberChange_show_body)) + 1].filter { it.isDigit() }
        AppHost.click(activity, "account.changeNumber.saved")
        // The old number must be refused with the mismatch message; only the new number confirms
        // the change.
        AppHost.type(activity, "account.changeNumber.input", old)
        AppHost.click(activity, "account.changeNumber.confirm")
        AppHost.await(activity, activity.getString(R.string.numberChange_prove_mismatch))
        AppHost.type(activity, "account.changeNumber.input", new)
        AppHost.click(activity, "account.changeNumber.confirm")
        AppHost.await(activity, activity.getString(R.string.numberChange_done_title))
        val stub = ControlPlaneStub.shared()
        // The old number no longer names an account, and the new one holds at least this device.
        assertEquals(null, stub.state.account(old))
        assertTrue(stub.state.account(new)!!.devices.isNotEmpty())
    }

    @Test
    fun accountHomeShowsThePlanTheAllowanceAndRevealsTheNumber() {
        val activity = AppHost.launch()
        // A device with no screen lock: the number shows with a warning instead of a prompt.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val number = createAccount(activity)
        val home = AppHost.await(activity, activity.getString(R.string.account_section_dataAllowance))
        // The home shows the free tier and never the whole number. Each text is compared in its
        // digits-only form.
        assertTrue(home.toString(), activity.getString(R.string.account_tier_free) in home)
        assertFalse(home.any { it.filter(Char::isDigit) == number })
        AppHost.click(activity, activity.getString(R.string.account_identity_reveal))
        // With no lock, the reveal shows the no-lock warning together with the full number.
        val revealed = AppHost.await(activity, activity.getString(R.string.account_reveal_warning_noLock))
        assertTrue(revealed.toString(), revealed.any { it.filter(Char::isDigit) == number })
    }

    @Test
    fun claimingAnotherDevicesCodePutsItOnThisAccount() {
        val activity = AppHost.launch()
        val number = createAccount(activity)
        val stub = ControlPlaneStub.shared()
        // Another device, with no account, shows its pairing code.
        val (other, code) = synchronized(stub.state) {
            val device = otherDevice("android")
            // The code expires 600 past ControlPlaneStub.now() and points at the other device's
            // hash.
            stub.state.pairCodes["K7M2Q9XA"] = PairCode("K7M2Q9XA", device.hash, ControlPlaneStub.now() + 600)
            device.hash to "K7M2Q9XA"
        }
        AppHost.click(activity, "account.identity.pair")
        AppHost.type(activity, "account.pairclaim.input", code)
        AppHost.click(activity, activity.getString(R.string.account_continue))
        AppHost.click(activity, "account.pairclaim.confirm")
        AppHost.await(activity, activity.getString(R.string.account_pairClaim_committed))
        // The claim moves the other device onto this device's account.
        assertTrue(other in stub.state.account(number)!!.devices)
    }

    @Test
    fun supportCodeIsOneTheServerIssued() {
        val activity = AppHost.launch()
        AppHost.click(activity, "Open account")
        AppHost.click(activity, activity.getString(R.string.supportCode_get))
        AppHost.acceptDataUse(activity)
        val stub = ControlPlaneStub.shared()
        var shown: String? = null
        // The code appears only after the server answers. settleUntil repeats until the tagged
        // node carries text, and shown keeps the first text.
        AppHost.settleUntil("a support code on the screen") {
            shown = ComposeTestSupport.scrollTo(activity.window.decorView, "account.supportCode.code", clickable = false)
                ?.config?.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text
            shown != null
        }
        // The loop ends only once shown is non-null, so this checks that the code is one of the
        // ticket keys the stub issued.
        assertTrue(shown in synchronized(stub.state) { stub.state.supportTickets.keys })
    }

    /** Another device, known to the server, on no account. */
    private fun otherDevice(platform: String): Device {
        val stub = ControlPlaneStub.shared()
        return synchronized(stub.state) {
            // Builds a Device from two random 32-byte hex values, the platform, null and 0L, and
            // registers it in the stub's devices under its hash.
            Device(StubKeys.hex(StubKeys.randomBytes(32)), StubKeys.hex(StubKeys.randomBytes(32)), platform, null, 0L)
                .also { d -> stub.state.devices[d.hash] = d }
        }
    }

    /** Another device, put on the account [number] at the server, then [change]d there. */
    private fun deviceOn(number: String, platform: String, change: Device.() -> Unit): Device {
        val stub = ControlPlaneStub.shared()
        // otherDevice, link and change run under one lock, so the app never sees the device half
        // set up. Because JVM monitors are reentrant, otherDevice may take the same lock again.
        return synchronized(stub.state) { otherDevice(platform).also { d -> stub.state.link(d, stub.state.account(number)!!); d.change() } }
    }

    @Test
    fun anotherDeviceIsRenamedAndRemovedFromItsDetail() {
        val activity = AppHost.launch()
        val number = createAccount(activity)
        val stub = ControlPlaneStub.shared()
        // The nickname is set at the stub, so the app learns it from the server.
        val other = deviceOn(number, "android") { nickname = "Kitchen tablet" }
        AppHost.click(activity, "tab.devices")
        // The search narrows the list to the matching row before the click.
        AppHost.type(activity, "devices.search", "tablet")
        AppHost.click(activity, "devices.row.${other.hash}")
        AppHost.await(activity, activity.getString(R.string.devices_platform_android))
        AppHost.click(activity, "devices.rename.open")
        AppHost.type(activity, "devices.rename.input", "Hall tablet")
        AppHost.click(activity, activity.getString(R.string.devices_rename_save))
        // other is the very object the stub keeps, so the rename is checked on the server's own
        // record.
        AppHost.settleUntil("the new name on the server") { synchronized(stub.state) { other.nickname == "Hall tablet" } }
        AppHost.click(activity, "device.detail.remove.start")
        AppHost.click(activity, "device.detail.remove.confirm")
        AppHost.settleUntil("the device off the account") { synchronized(stub.state) { other.hash !in stub.state.account(number)!!.devices } }
    }

    @Test
    fun aDeviceThatJoinedBeforeThisOneKeepsItsSeat() {
        val activity = AppHost.launch()
        // linkedAt = 1L makes the other device the earlier joiner. Its detail then shows the
        // seniority copy, and its remove control is disabled.
        val older = deviceOn(createAccount(activity), "windows") { linkedAt = 1L }
        AppHost.click(activity, "tab.devices")
        AppHost.click(activity, "devices.row.${older.hash}")
        AppHost.await(activity, activity.getString(R.string.devices_removeCopy_seniorityWithNumber))
        val start = ComposeTestSupport.scrollTo(activity.window.decorView, "device.detail.remove.start")!!
        // The !! fails the test if the control is missing. The Disabled property marks it as not
        // usable.
        assertTrue(SemanticsProperties.Disabled in start.config)
    }
}
