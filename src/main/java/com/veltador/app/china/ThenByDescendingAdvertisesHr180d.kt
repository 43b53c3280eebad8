/*
 * Tie-breaker: after the wrapped comparator ties, devices with advertisesHr180d true come first.
 */
package com.veltador.app.china

/**
 * thenByDescending { it.advertisesHr180d } — 同档对广播 180D 心率服务的设备置顶
 */
internal class ThenByDescendingAdvertisesHr180d<T>(private val comparator: Comparator<T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        val ha = (a as MainActivity.RealScannedBleDevice).advertisesHr180d
        val hb = (b as MainActivity.RealScannedBleDevice).advertisesHr180d
        // Booleans order false before true, so the swapped (hb, ha) puts true first. With a true
        // and b false the result is -1.
        return compareValues(hb, ha)
    }
}
