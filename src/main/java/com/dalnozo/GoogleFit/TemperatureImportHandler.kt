/*
 * Writes one body temperature field per call into a byte buffer: the reading as hundredths in
 * indexes 7 and 8, and the location in index 9. Other fields change nothing.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.data.Value

internal object TemperatureImportHandler : (ByteArray, Field, Value) -> Unit {

    override fun invoke(data: ByteArray, field: Field, value: Value) {
        if (field == HealthFields.FIELD_BODY_TEMPERATURE) {
            // For example, 36.6 gives 3660 (0x0E4C), stored as 0x4C, 0x0E.
            val temperature = Math.round(value.asFloat() * 100)
            data[7] = (temperature shr 0 and 0xff).toByte()
            data[8] = (temperature shr 8 and 0xff).toByte()
        } else if (field == HealthFields.FIELD_BODY_TEMPERATURE_MEASUREMENT_LOCATION) {
            // Codes 1, 2, 4, 5, 7 and 8 map to 1 through 6, and any other code becomes 0.
            data[9] = when (value.asInt()) {
                1 -> 1
                2 -> 2
                4 -> 3
                5 -> 4
                7 -> 5
                8 -> 6
                else -> 0
            }.toByte()
        }
    }
}
