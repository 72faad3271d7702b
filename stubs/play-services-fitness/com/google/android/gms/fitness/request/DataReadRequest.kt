// Stand-in for Google Fit's read request (play-services-fitness, not to be had here): called members only.
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType

import java.util.concurrent.TimeUnit

class DataReadRequest private constructor(
    internal val dataTypes: List<DataType>,
    internal val startTime: Long,
    internal val endTime: Long
) {
    class Builder {
        private val dataTypes = mutableListOf<DataType>()
        private var startTime = 0L
        private var endTime = 0L

        fun read(dataType: DataType) = apply { dataTypes.add(dataType) }

        /** A source reads every point of its type, as the derived step stream gathers all step deltas. */
        fun read(dataSource: DataSource) = read(dataSource.dataType)

        fun setTimeRange(start: Long, end: Long, unit: TimeUnit) = apply {
            startTime = unit.toMillis(start)
            endTime = unit.toMillis(end)
        }

        fun build() = DataReadRequest(dataTypes, startTime, endTime)
    }
}
