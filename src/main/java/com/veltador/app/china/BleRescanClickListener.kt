/*
 * Forwards a click to MainActivity.onBleRescanClick with the Bluetooth adapter and manager, a
 * status label and a panel. The Boolean is fixed at construction, so it does not follow later
 * adapter changes.
 */
package com.veltador.app.china

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class BleRescanClickListener(
    private val activity: MainActivity,
    private val adapter: BluetoothAdapter,
    private val enabled: Boolean,
    private val statusView: TextView,
    private val manager: BluetoothManager,
    private val panel: LinearLayout
) : View.OnClickListener {
    override fun onClick(view: View) {
        MainActivity.onBleRescanClick(activity, adapter, enabled, statusView, manager, panel, view)
    }
}
