/*
 * Tie-breaker: after the wrapped comparator ties, devices that advertise the wearable service or
 * report isHuaweiVendor come first.
 */
package com.veltador.app.china

/**
 * thenByDescending { it.advertisesWearableService || it.isHuaweiVendor() } — 同档华为/佩戴服务优先级置顶
 */
internal class ThenByDescendingWearableOrHuawei<T>(private val comparator: Comparator<T>) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        val ca = (a as MainActivity.RealScannedBleDevice)
        val cb = (b as MainActivity.RealScannedBleDevice)
        // Either condition alone counts the same as both, so two such devices stay tied here.
        val bValue = cb.advertisesWearableService || cb.isHuaweiVendor()
        val aValue = ca.advertisesWearableService || ca.isHuaweiVendor()
        // b's value is passed first so that true sorts ahead of false.
        return compareValues(bValue, aValue)
    }
}
