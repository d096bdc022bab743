/*
 * Checks under Robolectric that the app_name string resolved from the built resources is
 * "Seldafen".
 */
package com.seldafen.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    @Test
    fun stringsComeFromTheBuiltResources() {
        assertEquals("Seldafen", RuntimeEnvironment.getApplication().getString(R.string.app_name))
    }
}
