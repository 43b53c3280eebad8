/*
 * Receives BLE scan events and sends every result, whether single or batched, to
 * processBleScanResult with the same status label and device list. A scan failure instead writes a
 * localized message with the error code into the status label.
 */
package com.veltador.app.china

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.widget.LinearLayout
import android.widget.TextView

internal class BleDiscoveryCallback(
    private val activity: MainActivity,
    private val statusHintTv: TextView,
    private val deviceListContainer: LinearLayout
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        processBleScanResult(activity, statusHintTv, deviceListContainer, result)
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>?) {
        // A null batch is skipped, and each entry is handled the same way as a single result.
        results?.forEach { processBleScanResult(activity, statusHintTv, deviceListContainer, it) }
    }

    override fun onScanFailed(errorCode: Int) {
        activity.runOnUiThread {
            // The label is written through runOnUiThread and skipped once the activity is
            // finishing or destroyed, so a closed screen's view is not touched.
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            statusHintTv.text = activity.tr(
                "! 蓝牙扫描返回状态码 ($errorCode)，若列表已有「系统已连 BLE」手表可直接点击连接，或稍候3秒点下方重新扫描。",
                "! BLE Scan error ($errorCode). You may tap an already listed wearable or rescan shortly.",
                "! BLEスキャンエラー ($errorCode)"
            )
        }
    }
}
