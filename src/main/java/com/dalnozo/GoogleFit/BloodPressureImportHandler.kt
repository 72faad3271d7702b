/*
 * Writes one blood pressure field per call into a byte buffer, each at its own index from 7 to 10.
 * Other fields change nothing, so each field of a reading needs its own call.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.data.Value

internal object BloodPressureImportHandler : (ByteArray, Field, Value) -> Unit {

    override fun invoke(data: ByteArray, field: Field, value: Value) {
        if (field == HealthFields.FIELD_BLOOD_PRESSURE_SYSTOLIC) {
            // The fraction is dropped and only the low 8 bits are kept, e.g. 120.7 becomes 120.
            data[7] = value.asFloat().toInt().toByte()
        } else if (field == HealthFields.FIELD_BLOOD_PRESSURE_DIASTOLIC) {
            data[8] = value.asFloat().toInt().toByte()
        } else if (field == HealthFields.FIELD_BODY_POSITION) {
            // Codes 1 to 3 pass through, and any other value is stored as 0.
            data[9] = when (value.asInt()) {
                1 -> 1
                2 -> 2
                3 -> 3
                else -> 0
            }.toByte()
        } else if (field == HealthFields.FIELD_BLOOD_PRESSURE_MEASUREMENT_LOCATION) {
            data[10] = when (value.asInt()) {
                1 -> 1
                2 -> 2
                3 -> 3
                4 -> 4
                else -> 0
            }.toByte()
        }
    }
}
