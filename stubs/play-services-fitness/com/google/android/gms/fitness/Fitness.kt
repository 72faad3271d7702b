// Stand-in for Google Fit's client library (play-services-fitness) and its service, not to be had here: one history
// and one set of subscribed data types in memory, shared by every client. Called members only.
package com.google.android.gms.fitness

import android.content.Context
import android.os.Bundle

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.request.DataReadRequest
import com.google.android.gms.fitness.result.DataReadResponse
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

import java.util.concurrent.TimeUnit

object Fitness {
    internal val history = mutableListOf<DataPoint>()
    internal val subscriptions = mutableSetOf<DataType>()

    /**
     * Context and account are ignored here and every client shares the one in-memory store, while
     * Google Fit's clients work on the given account's data.
     */
    fun getRecordingClient(context: Context, account: GoogleSignInAccount) = RecordingClient()

    fun getHistoryClient(context: Context, account: GoogleSignInAccount) = HistoryClient()
}

class RecordingClient internal constructor() {
    fun subscribe(dataType: DataType): Task<Void> {
        Fitness.subscriptions.add(dataType)
        return Tasks.forResult(null)
    }

    fun unsubscribe(dataType: DataType): Task<Void> {
        Fitness.subscriptions.remove(dataType)
        return Tasks.forResult(null)
    }
}

class HistoryClient internal constructor() {
    /** Answers, for each requested data type, the stored points of that type whose end time lies in [start, end). */
    fun readData(request: DataReadRequest): Task<DataReadResponse> {
        if (request.endTime <= request.startTime) {
            return Tasks.forException(IllegalArgumentException("Invalid time range"))
        }
        val points = synchronized(Fitness.history) { Fitness.history.toList() }
        return Tasks.forResult(DataReadResponse(request.dataTypes.associateWith { dataType ->
            DataSet(points.filter {
                it.dataType == dataType && it.getEndTime(TimeUnit.MILLISECONDS) in request.startTime until request.endTime
            })
        }))
    }

    fun insertData(dataSet: DataSet): Task<Void> {
        synchronized(Fitness.history) { Fitness.history.addAll(dataSet.dataPoints) }
        return Tasks.forResult(null)
    }
}

class FitnessOptions private constructor(private val scopes: List<Scope>) : GoogleSignInOptionsExtension {
    override fun getExtensionType() = GoogleSignInOptionsExtension.FITNESS

    override fun getImpliedScopes() = scopes

    override fun toBundle() = Bundle()

    class Builder internal constructor() {
        private val scopes = LinkedHashSet<Scope>()

        fun addDataType(dataType: DataType, accessType: Int) = apply {
            val access = if (accessType == ACCESS_WRITE) "write" else "read"
            scopes.add(Scope("https://www.googleapis.com/auth/fitness.${dataType.name}.$access"))
        }

        fun build() = FitnessOptions(scopes.toList())
    }

    companion object {
        const val ACCESS_READ = 0
        const val ACCESS_WRITE = 1

        fun builder() = Builder()
    }
}
