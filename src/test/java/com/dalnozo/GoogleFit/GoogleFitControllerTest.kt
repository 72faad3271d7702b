/*
 * Runs GoogleFitController under Robolectric against the in-memory Fit history and the
 * NativeListener shadow, which records every native callback per listener pointer. Each test
 * stores points, runs an import or the exports, and drains the main looper with idle. It then
 * checks either the callback sequence or the points stored. The default zone is set to GMT+02:00
 * before each test and restored afterwards, so the expected date bytes hold on any machine.
 */
package com.dalnozo.GoogleFit


import com.dalnozo.Results
import com.dalnozo.await
import com.dalnozo.idle
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthDataTypes
import com.google.android.gms.fitness.data.HealthFields

import java.util.TimeZone
import java.util.concurrent.TimeUnit

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GoogleFitControllerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val controller = GoogleFitController()
    /**
     * Saved before setUp changes the zone, so that restoreTimeZone can put it back.
     */
    private val defaultTimeZone = TimeZone.getDefault()
    /** 2024-03-05 06:07:08 UTC, 08:07:08 in the test's time zone */
    private val time = 1709618828000L
    /**
     * The local date bytes of time: year 2024 as 0xE8, 0x07, then month 3, day 5, and 08:07:08.
     */
    private val timeBytes = byteArrayOf(0xe8.toByte(), 0x07, 3, 5, 8, 7, 8)

    @Before
    fun setUp() {
        // Both stores are shared statics, so each test clears them to start empty.
        Fitness.history.clear()
        NativeListener.calls.clear()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"))
    }

    @After
    fun restoreTimeZone() = TimeZone.setDefault(defaultTimeZone)

    @Test
    fun weightImportSendsOtherAppsWeightsWithTheirFat() {
        // Four weights are stored but only two records are expected. The weight under this app's
        // package is filtered out, and the fat reading pairs only with the weight at the same
        // millisecond.
        store(DataType.TYPE_WEIGHT, "com.example.scale", time, Field.FIELD_WEIGHT to 72.5f)
        store(DataType.TYPE_BODY_FAT_PERCENTAGE, "com.example.scale", time, Field.FIELD_PERCENTAGE to 21.5f)
        store(DataType.TYPE_WEIGHT, "com.example.scale", time + 60_000, Field.FIELD_WEIGHT to 80.25f)
        store(DataType.TYPE_WEIGHT, context.packageName, time + 120_000, Field.FIELD_WEIGHT to 90f)

        val calls = import(1L, 6)
        assertEquals(listOf("started", 6, 2), calls[0])
        // Weight and fat are expected in hundredths, little-endian: 72.5 as 7250 = 0x1C52 and 21.5
        // as 2150 = 0x0866.
        assertRecord(timeBytes + byteArrayOf(0x52, 0x1c, 0x66, 0x08), calls[1])
        // The weight one minute later has no fat reading. It is expected as nine bytes: its date
        // with minute 8, then 8025 = 0x1F59.
        assertRecord(byteArrayOf(0xe8.toByte(), 0x07, 3, 5, 8, 8, 8, 0x59, 0x1f), calls[2])
        assertEquals(listOf("finished", 6, true, null), calls[3])
    }

    @Test
    fun importWritesEachKindsFieldsThroughItsHandler() {
        // The steps span an hour from time. The record is still expected to carry timeBytes,
        // because activity records are dated by their start.
        store(DataType.TYPE_STEP_COUNT_DELTA, "com.example.steps", time, Field.FIELD_STEPS to 1000, end = time + 3_600_000)
        store(HealthDataTypes.TYPE_BLOOD_PRESSURE, "com.example.cuff", time, HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC to 120.6f,
                HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC to 80f, HealthFields.FIELD_BODY_POSITION to 2,
                HealthFields.FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION to 9)
        store(HealthDataTypes.TYPE_BLOOD_GLUCOSE, "com.example.meter", time, HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL to 6.25f,
                HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL to 3, HealthFields.FIELD_TEMPORAL_RELATION_TO_SLEEP to 2,
                HealthFields.FIELD_BLOOD_GLUCOSE_SPECIMEN_SOURCE to 6, Field.FIELD_MEAL_TYPE to 5)
        store(HealthDataTypes.TYPE_BODY_TEMPERATURE, "com.example.thermometer", time,
                HealthFields.FIELD_BODY_TEMPERATURE to 36.5f, HealthFields.FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION to 4)

        // Fractional values are expected in hundredths: 6.25 as 625 = 0x0271 and 36.5 as 3650 =
        // 0x0E42. Systolic 120.6 is expected as 120, and 1000 steps as 0xE8, 0x03.
        val records = mapOf(
                1 to byteArrayOf(0xe8.toByte(), 0x03, 0, 0),
                2 to byteArrayOf(120, 80, 2, 0),
                3 to byteArrayOf(0x71, 0x02, 2, 1, 3, 0),
                5 to byteArrayOf(0x42, 0x0e, 3))
        // Each kind is imported under its own listener pointer, so its recorded calls stay apart
        // from the other kinds'. Each read also returns only its own type's point.
        for ((kind, values) in records) {
            val calls = import(kind.toLong(), kind)
            assertEquals(listOf("started", kind, 1), calls[0])
            assertRecord(timeBytes + values, calls[1])
            assertEquals(listOf("finished", kind, true, null), calls[2])
        }
    }

    @Test
    fun aFailedReadFinishesTheImportWithItsError() {
        // An end before the start makes the read fail with this message, which must reach
        // onImportFinished unchanged and with no started call before it.
        controller.importData(context, 7L, 2, time, time - 1)
        idle()
        assertEquals(listOf(listOf("finished", 2, false, "Invalid time range")), NativeListener.calls[7L])
    }

    @Test
    fun exportInsertsOnePointOfThisAppForEachKind() {
        // Results collects each export's outcome, so four trues means every insert completed.
        val results = Results()
        controller.exportBloodPressure(context, time, 120, 80, 0, 3, results)
        controller.exportGlucose(context, time, 5.5f, 1, 0, 4, -1, results)
        controller.exportTemperature(context, time, 37.2f, 0, results)
        controller.exportOximetry(context, time, 97f, results)
        idle()

        assertEquals(listOf(true, true, true, true), results)
        // Only the fields a builder set appear in the expected maps. Body position 0, relation to
        // sleep 0 and blood type -1 are left out, while oximetry's flow rate is set to 0.
        assertEquals(mapOf(
                HealthDataTypes.TYPE_BLOOD_PRESSURE to mapOf(HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC to 120f,
                        HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC to 80f, HealthFields.FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION to 3f),
                HealthDataTypes.TYPE_BLOOD_GLUCOSE to mapOf(HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL to 5.5f,
                        HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL to 1f, Field.FIELD_MEAL_TYPE to 4f),
                HealthDataTypes.TYPE_BODY_TEMPERATURE to mapOf(HealthFields.FIELD_BODY_TEMPERATURE to 37.2f),
                HealthDataTypes.TYPE_OXYGEN_SATURATION to mapOf(HealthFields.FIELD_OXYGEN_SATURATION to 97f,
                        HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE to 0f)),
                Fitness.history.associate { point -> point.dataType to point.values.mapValues { it.value.asFloat() } })
        for (point in Fitness.history) {
            // Every exported point must carry this app's package and the given time as its end
            // time.
            assertEquals(context.packageName to time, point.originalDataSource.appPackageName to point.getEndTime(TimeUnit.MILLISECONDS))
        }
    }

    /**
     * Int values are stored as int fields and other numbers as floats. end defaults to start,
     * which gives an instant point.
     */
    private fun store(dataType: DataType, packageName: String, start: Long, vararg values: Pair<Field, Number>, end: Long = start) {
        val source = DataSource.Builder().setAppPackageName(packageName).setDataType(dataType).build()
        val builder = DataPoint.builder(source).setTimeInterval(start, end, TimeUnit.MILLISECONDS)
        for ((field, value) in values) {
            if (value is Int) builder.setField(field, value) else builder.setField(field, value.toFloat())
        }
        Fitness.history.add(builder.build())
    }

    /** Imports the day around [time] as the native core does, and gives the calls that its listener got. */
    private fun import(listenerPtr: Long, dataType: Int): List<List<Any?>> {
        // A window of one day on either side of time, in milliseconds.
        controller.importData(context, listenerPtr, dataType, time - 86_400_000, time + 86_400_000)
        idle()
        // Weight records arrive from a background coroutine, so idle alone is not enough; await
        // polls until the last recorded call is finished.
        return await { NativeListener.calls[listenerPtr]?.takeIf { it.last()[0] == "finished" } }
    }

    private fun assertRecord(expected: ByteArray, call: List<Any?>) {
        assertEquals("data", call[0])
        // call[0] is the call's name, call[1] the kind, and call[2] the record bytes.
        assertArrayEquals(expected, call[2] as ByteArray)
    }
}
