/*
 * Tie-breaker: devices whose sourceKind is exactly 1 go ahead of all others when the wrapped
 * comparator ties.
 */
package com.veltador.app.china

/**
 * thenByDescending { it.sourceKind == 1 } — 同档 sourceKind 为 1 的设备置顶
 */
internal class ThenByDescendingSourceKindIsOne<T>(private val comparator: Comparator<T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        val sa = (a as MainActivity.RealScannedBleDevice).sourceKind
        val sb = (b as MainActivity.RealScannedBleDevice).sourceKind
        // Every other sourceKind value maps to false and stays tied at this level.
        return compareValues(sb == 1, sa == 1)
    }
}
