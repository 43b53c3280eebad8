/*
 * Tie-breaker: when the wrapped comparator reports equal, the device whose mac matches the
 * activity's current connecting target moves ahead of the rest.
 */
package com.veltador.app.china

/**
 * thenByDescending { bleConnectingTargetMac == device.mac } — 正在连接的设备置顶
 */
internal class ThenByDescendingConnectingTarget<T>(
    private val comparator: Comparator<T>,
    private val activityRef: MainActivity
) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary

        // A blank target gives both sides 0, so no device is lifted. The target is read on every
        // call.
        val hasConnectingTarget = activityRef.bleConnectingTargetMac.isNotBlank()

        // 计算 b 是否正在连接
        val cmpB = if (hasConnectingTarget && activityRef.bleConnectingTargetMac == (b as MainActivity.RealScannedBleDevice).mac) 1 else 0
        // 计算 a 是否正在连接
        val cmpA = if (hasConnectingTarget && activityRef.bleConnectingTargetMac == (a as MainActivity.RealScannedBleDevice).mac) 1 else 0

        // The arguments are swapped for descending order. If only a is connecting,
        // compareValues(0, 1) returns -1, so a sorts first.
        return compareValues(cmpB, cmpA)
    }
}
