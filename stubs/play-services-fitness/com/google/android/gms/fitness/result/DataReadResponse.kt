// Stand-in for Google Fit's read response (play-services-fitness, not to be had here): called members only.
package com.google.android.gms.fitness.result

import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType

class DataReadResponse internal constructor(private val dataSetsByType: Map<DataType, DataSet>) {
    val dataSets get() = dataSetsByType.values.toList()

    fun getDataSet(dataType: DataType) = dataSetsByType.getValue(dataType)
}
