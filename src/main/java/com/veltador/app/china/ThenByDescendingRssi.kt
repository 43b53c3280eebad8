/*
 * Tie-breaker: once the wrapped comparator ties, devices are ordered by rssi from strongest to
 * weakest.
 */
package com.veltador.app.china

/**
 * thenByDescending { it.rssi } — 按信号强度降序
 */
internal class ThenByDescendingRssi<T>(private val comparator: Comparator<T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        val ra = (a as MainActivity.RealScannedBleDevice).rssi
        val rb = (b as MainActivity.RealScannedBleDevice).rssi
        // The arguments are swapped, so a at -50 against b at -80 gives -1 and -50 sorts first.
        return compareValues(rb, ra)
    }
}
