package com.dalnozo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /** Starts the app as a launcher does: the manifest's launcher intent, then the Activity's life up to resumed. */
    @Test
    fun starts() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertFalse(Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().isFinishing)
    }
}
