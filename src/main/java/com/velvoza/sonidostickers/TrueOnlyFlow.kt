/*
 * Flow that collects its source through TrueOnlyCollector, so downstream collectors receive only
 * true values.
 */
package com.velvoza.sonidostickers

import kotlinx.coroutines.flow.Flow

internal class TrueOnlyFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        source.collect(TrueOnlyCollector(collector))
    }
}
