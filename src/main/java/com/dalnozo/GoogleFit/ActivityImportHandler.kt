/*
 * Writes a Google Fit step count into a byte buffer; any other field leaves the buffer untouched.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.Value

internal object ActivityImportHandler : (ByteArray, Field, Value) -> Unit {

    override fun invoke(data: ByteArray, field: Field, value: Value) {
        if (field == Field.FIELD_STEPS) {
            // Stored little-endian in indexes 7 to 10, e.g. 70000 (0x11170) becomes 0x70, 0x11,
            // 0x01, 0x00.
            val steps = value.asInt()
            data[7] = (steps shr 0 and 0xff).toByte()
            data[8] = (steps shr 8 and 0xff).toByte()
            data[9] = (steps shr 16 and 0xff).toByte()
            data[10] = (steps shr 24 and 0xff).toByte()
        }
    }
}
