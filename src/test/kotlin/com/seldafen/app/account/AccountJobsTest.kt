package com.seldafen.app.account

import android.app.Activity
import com.seldafen.app.AppHost
import com.seldafen.app.R
import com.seldafen.stubs.KeystoreStandIn
import com.seldafen.stubs.server.ControlPlaneStub
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}
