/*
 * Tie-breaker: the wrapped comparator decides first, and only on a tie are scanned devices ordered
 * by sourceKind ascending.
 */
package com.veltador.app.china

/**
 * thenBy { it.sourceKind } — sourceKind 升序
 */
internal class ThenByDeviceSourceKind<T>(private val comparator: Comparator<T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        // Both items must be RealScannedBleDevice here or the cast throws, and this is reached
        // only on ties.
        val ka = (a as MainActivity.RealScannedBleDevice).sourceKind
        val kb = (b as MainActivity.RealScannedBleDevice).sourceKind
        return compareValues(ka, kb)
    }
}
