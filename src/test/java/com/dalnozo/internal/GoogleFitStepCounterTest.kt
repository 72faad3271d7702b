/*
 * Tests GoogleFitStepCounter's availability check, its permission-then-subscribe flow through
 * MainActivity, unsubscribe, and step reads, all against the in-memory Fit classes. Results
 * gathers completion outcomes. idle drains the main looper where Task listeners run, and await
 * covers work done on other threads. The Fit history and subscriptions are shared statics, so they
 * are cleared before each test.
 */
package com.dalnozo.internal

import android.app.Activity
import android.content.Context

import com.dalnozo.MainActivity
import com.dalnozo.Results
import com.dalnozo.await
import com.dalnozo.idle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field

import java.util.Calendar
import java.util.Collections
import java.util.concurrent.TimeUnit

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class GoogleFitStepCounterTest {
    private val stepCounter = GoogleFitStepCounter()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Lazy and set up to resumed, so only the tests that use an activity create one.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private val results = Results()

    @Before
    fun clearFit() {
        Fitness.history.clear()
        Fitness.subscriptions.clear()
    }

    @Test
    fun isAvailableIsFalseWithoutPlayServices() {
        // Without the UpdateRequired shadow, the check is expected to report false.
        stepCounter.isAvailable(context, results)
        assertEquals(listOf(false), results)
    }

    @Test
    @Config(shadows = [UpdateRequired::class], instrumentedPackages = ["com.google.android.gms.common"])
    fun isAvailableIsTrueForOtherStatuses() {
        stepCounter.isAvailable(context, results)
        assertEquals(listOf(true), results)
    }

    @Test
    fun subscribeAsksForTheFitPermissionThroughMainActivityAndSubscribesWhenGranted() {
        stepCounter.subscribe(activity, results)
        // The permission request must leave through startActivityForResult with this request code.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(36946, request.requestCode)
        // receiveResult goes through MainActivity.onActivityResult, so this also exercises the
        // forwarding to the counter.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(listOf(true), results)
        // Granting must subscribe to step count deltas and nothing else.
        assertEquals(setOf(DataType.TYPE_STEP_COUNT_DELTA), Fitness.subscriptions)
    }

    @Test
    fun subscribeIgnoresOtherRequestCodesAndReportsADenial() {
        stepCounter.subscribe(activity, results)
        // A result for another request code must not complete the listener.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null)
        assertTrue(results.isEmpty())
        // A cancelled request reports false and leaves nothing subscribed.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(listOf(false), results)
        assertTrue(Fitness.subscriptions.isEmpty())
    }

    @Test
    fun unsubscribeRemovesTheStepSubscription() {
        Fitness.subscriptions.add(DataType.TYPE_STEP_COUNT_DELTA)
        stepCounter.unsubscribe(activity, results)
        idle()
        assertEquals(listOf(true), results)
        assertTrue(Fitness.subscriptions.isEmpty())
    }

    @Test
    fun getDataSinceDeliversEachStepPointSinceTheStartTime() {
        val now = System.currentTimeMillis()
        // Three ten-minute points starting 2 h, 1 h and 30 min ago. The start time 5,000,000 ms
        // back, about 83 min, lets only the last two through.
        for ((start, steps) in listOf(now - 7_200_000 to 500, now - 3_600_000 to 1200, now - 1_800_000 to 300)) {
            val source = DataSource.Builder().setAppPackageName("com.example.steps")
                    .setDataType(DataType.TYPE_STEP_COUNT_DELTA).build()
            Fitness.history.add(DataPoint.builder(source).setTimeInterval(start, start + 600_000, TimeUnit.MILLISECONDS)
                    .setField(Field.FIELD_STEPS, steps).build())
        }
        // Synchronized because the listener may be called off the test thread.
        val delivered = Collections.synchronizedList(mutableListOf<Any>())

        stepCounter.getDataSince(context, now - 5_000_000, object : GoogleFitStepCounter.DataListener {
            override fun onData(startTime: Calendar, endTime: Calendar, steps: Int) {
                delivered.add(listOf(startTime.timeInMillis, endTime.timeInMillis, steps))
            }

            override fun onCompleted(isSuccess: Boolean) {
                delivered.add(isSuccess)
            }
        })
        idle()
        // Waits for onCompleted, whose Boolean is added after every onData entry.
        await { delivered.lastOrNull() as? Boolean }
        // Each entry is start, end and steps, and the Calendars must carry each point's exact
        // millisecond bounds.
        assertEquals(listOf(listOf<Any>(now - 3_600_000, now - 3_000_000, 1200), listOf<Any>(now - 1_800_000, now - 1_200_000, 300), true),
                delivered)
    }
}


/** Play services that need an update: a status that still counts as available */
@Implements(GoogleApiAvailability::class)
class UpdateRequired {
    /**
     * Replaces this method only in tests whose Config lists the shadow.
     */
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context) = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
}
