// Stand-in for the Samsung Health data SDK's reading side: reads the in-memory SamsungHealth
// records of one data type, filtered as the request asks.
package com.samsung.android.sdk.healthdata

import android.os.Handler

class HealthData(private val fields: Map<String, Any>) {
    fun get(key: String): Any? = fields[key]

    fun getInt(key: String) = (fields[key] as Number?)?.toInt() ?: 0
}

/** A result that reaches its listener through the handler, or the caller directly through await(). */
class HealthResultHolder<T>(private val result: T, private val handler: Handler) {
    fun interface ResultListener<T> {
        fun onResult(result: T)
    }

    fun setResultListener(listener: ResultListener<T>) {
        handler.post { listener.onResult(result) }
    }

    fun await() = result
}

class HealthDataResolver(store: HealthDataStore, private val handler: Handler) {
    class Filter private constructor(val matches: (HealthData) -> Boolean) {
        companion object {
            private fun compare(property: String, value: Any, test: (Int) -> Boolean) = Filter { datum ->
                val field = datum.get(property)
                val order = if (field is Number && value is Number) field.toDouble().compareTo(value.toDouble())
                    else if (field == value) 0 else null
                order != null && test(order)
            }

            fun eq(property: String, value: Any) = compare(property, value) { it == 0 }
            fun greaterThan(property: String, value: Any) = compare(property, value) { it > 0 }
            fun greaterThanEquals(property: String, value: Any) = compare(property, value) { it >= 0 }
            fun lessThan(property: String, value: Any) = compare(property, value) { it < 0 }
            fun and(first: Filter, vararg others: Filter) = Filter { datum -> (listOf(first) + others).all { it.matches(datum) } }
        }
    }

    class ReadRequest(val dataType: String, val filter: Filter?) {
        class Builder {
            private var dataType = ""
            private var filter: Filter? = null

            fun setDataType(dataType: String) = apply { this.dataType = dataType }
            fun setFilter(filter: Filter) = apply { this.filter = filter }
            fun build() = ReadRequest(dataType, filter)
        }
    }

    class ReadResult(private var data: List<HealthData>) : Iterable<HealthData> {
        val count get() = data.size

        override fun iterator() = data.iterator()

        /** Releases the records, as closing a cursor does. */
        fun close() {
            data = emptyList()
        }
    }

    /**
     * This stub ignores the store it was built with and filters the in-memory
     * SamsungHealth.records at once, whereas the SDK reads through the store's connection to the
     * Samsung Health app.
     */
    fun read(request: ReadRequest): HealthResultHolder<ReadResult> {
        val data = SamsungHealth.records[request.dataType].orEmpty().map(::HealthData)
        return HealthResultHolder(ReadResult(data.filter { request.filter?.matches(it) ?: true }), handler)
    }
}
