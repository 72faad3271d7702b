/*
 * Translates one Google Fit blood glucose field per call into a byte buffer, using indexes 7 to
 * 12. Enumerated fields are remapped to smaller codes, with 0 for anything unmatched, and unknown
 * fields change nothing.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.HealthFields
import com.google.android.gms.fitness.data.Value

internal object GlucoseImportHandler : (ByteArray, Field, Value) -> Unit {

    override fun invoke(data: ByteArray, field: Field, value: Value) {
        if (field == HealthFields.FIELD_BLOOD_GLUCOSE_LEVEL) {
            // The level is scaled by 100 and stored little-endian in two bytes, e.g. 5.6 gives 560
            // (0x0230) as 0x30, 0x02. Only the low 16 bits survive.
            val level = Math.round(value.asFloat() * 100)
            data[7] = (level shr 0 and 0xff).toByte()
            data[8] = (level shr 8 and 0xff).toByte()
        } else if (field == HealthFields.FIELD_TEMPORAL_RELATION_TO_MEAL) {
            // Codes 2, 3 and 4 become 1, 2 and 3, so code 1 falls to 0.
            data[9] = when (value.asInt()) {
                2 -> 1
                3 -> 2
                4 -> 3
                else -> 0
            }.toByte()
        } else if (field == HealthFields.FIELD_TEMPORAL_RELATION_TO_SLEEP) {
            data[10] = when (value.asInt()) {
                2 -> 1
                else -> 0
            }.toByte()
        } else if (field == HealthFields.FIELD_BLOOD_GLUCOSE_SPECIMEN_SOURCE) {
            data[11] = when (value.asInt()) {
                2 -> 1
                3 -> 2
                6 -> 3
                else -> 0
            }.toByte()
        } else if (field == Field.FIELD_MEAL_TYPE) {
            data[12] = when (value.asInt()) {
                4 -> 1
                else -> 0
            }.toByte()
        }
    }
}
