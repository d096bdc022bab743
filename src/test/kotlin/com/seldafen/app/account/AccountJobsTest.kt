package com.seldafen.app.account

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import com.seldafen.app.AppHost
import com.seldafen.app.ComposeTestSupport
import com.seldafen.app.R
import com.seldafen.stubs.KeystoreStandIn
import com.seldafen.stubs.server.ControlPlaneStub
import com.seldafen.stubs.StubKeys
import com.seldafen.stubs.server.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** The account screen's jobs, from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    companion object {
        /** Before the application starts, which reads the keystore and may call the server. */
        @BeforeClass @JvmStatic
        fun standIns() {
            ControlPlaneStub.shared()
            KeystoreStandIn.install()
        }
    }

    /** Opens the account screen and creates an account there; the number it shows. */
    private fun createAccount(activity: Activity): String {
        AppHost.click(activity, "Open account")
        AppHost.click(activity, activity.getString(R.string.account_create_title))
        AppHost.click(activity, activity.getString(R.string.account_create_title))
        AppHost.acceptDataUse(activity)
        val texts = AppHost.await(activity, activity.getString(R.string.account_create_yourNumber))
        val number = texts[texts.indexOf(activity.getString(R.string.account_create_yourNumber)) + 1].filter { it.isDigit() }
        activity.onBackPressed()
        AppHost.await(activity, number.takeLast(4))
        return number
    }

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
        assertTrue(ControlPlaneStub.shared().state.account(number)!!.devices.isEmpty())
    }

    @Test
    fun signInOnAFullAccountTakesTheChosenSeat() {
        val stub = ControlPlaneStub.shared()
        // An account whose every seat another device holds.
        val (number, freed) = synchronized(stub.state) {
            val account = stub.state.newAccount()
            val others = (1..account.seatsMax).map {
                Device(StubKeys.hex(StubKeys.randomBytes(32)), StubKeys.hex(StubKeys.randomBytes(32)), "android", null, 0L)
                    .also { d -> stub.state.devices[d.hash] = d; stub.state.link(d, account) }
            }
            account.number to others.first().hash
        }
        val activity = AppHost.launch()
        AppHost.click(activity, "Open account")
        AppHost.click(activity, activity.getString(R.string.account_signIn))
        AppHost.type(activity, "account.link.input", number)
        AppHost.click(activity, "account.link.continue")
        AppHost.acceptDataUse(activity)
        AppHost.await(activity, activity.getString(R.string.account_seatPicker_intro))
        AppHost.click(activity, "account.link.seatPicker.$freed")
        AppHost.click(activity, "account.link.confirm")
        AppHost.await(activity, activity.getString(R.string.account_link_committed))
        val account = stub.state.account(number)!!
        assertFalse(freed in account.devices)
        assertEquals(account.seatsMax, account.devices.size)
    }

    @Test
    fun aWrongAccountNumberIsRefused() {
        val activity = AppHost.launch()
        AppHost.click(activity, "Open account")
        AppHost.click(activity, activity.getString(R.string.account_signIn))
        val unknown = activity.getString(R.string.account_linkError_accountUnknown)
        // Too short: refused before any request.
        AppHost.type(activity, "account.link.input", "1234")
        AppHost.click(activity, "account.link.continue")
        AppHost.acceptDataUse(activity)
        AppHost.await(activity, unknown)
        // Well formed, but no account holds it: the server refuses.
        AppHost.click(activity, "topbar.up")
        AppHost.click(activity, activity.getString(R.string.account_signIn))
        assertFalse(unknown in ComposeTestSupport.texts(ComposeTestSupport.composeRoot(activity.window.decorView)))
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
        val new = shown[shown.indexOf(activity.getString(R.string.numberChange_show_body)) + 1].filter { it.isDigit() }
        AppHost.click(activity, "account.changeNumber.saved")
        AppHost.type(activity, "account.changeNumber.input", old)
        AppHost.click(activity, "account.changeNumber.confirm")
        AppHost.await(activity, activity.getString(R.string.numberChange_prove_mismatch))
        AppHost.type(activity, "account.changeNumber.input", new)
        AppHost.click(activity, "account.changeNumber.confirm")
        AppHost.await(activity, activity.getString(R.string.numberChange_done_title))
        val stub = ControlPlaneStub.shared()
        assertEquals(null, stub.state.account(old))
        assertTrue(stub.state.account(new)!!.devices.isNotEmpty())
    }
}
