package com.velvoza.sonidostickers

// Passes on only the values that are true.
internal class TrueOnlyCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Repeated true values are all forwarded, with no deduplication.
        if (value) collector.emit(value)
    }
}
