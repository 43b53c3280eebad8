/*
 * Manages the GATT lifecycle of one heart-rate or wearable peripheral. A connection change starts
 * a delayed service discovery with cache-refresh fallbacks, or schedules a limited series of
 * reconnects. Discovery picks the heart-rate, RSC and FEE0/FF06 characteristics and enables their
 * notifications, and every notification or read is routed by UUID prefix to a parser. Most shared
 * state lives on MainActivity, and each delayed step first checks that activeBleGatt is still this
 * gatt, so work from a superseded connection does nothing. CCCD writes go one at a time:
 * onServicesDiscovered fills a queue, pumpNextCccdWrite sends the head, and onDescriptorWrite or a
 * timeout releases the slot for the next.
 */
package com.veltador.app.china

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.widget.Toast
import com.veltador.engine.WalkingEngineServiceImpl
import java.util.UUID
import kotlin.math.roundToInt

/**
 * One instance is bound to one device name and MAC. It reads and writes many MainActivity fields
 * directly, so its behaviour depends on MainActivity keeping those fields and helpers
 * (postOnBleMain, tr, refreshBleGattDeviceCache, connectToRealBleGattDevice) consistent.
 */
class BleGattCallback(
    private val hrServiceUuid: UUID,
    private val hrMeasureCharUuid: UUID,
    private val cccdUuid: UUID,
    private val name: String,
    private val mac: String,
    private val mainActivity: MainActivity
) : BluetoothGattCallback() {
    // 协商队列：一次只写一个 CCCD，onDescriptorWrite 完成后再发下一个
    private val pendingCccdQueue = ArrayDeque<Pair<BluetoothGattCharacteristic, ByteArray>>()
    /**
     * True from the moment a CCCD write is handed to the stack until onDescriptorWrite, the 750 ms
     * watchdog or a failed retry clears it. While it is set, pumpNextCccdWrite will not start
     * another write. It is always changed under the pendingCccdQueue lock.
     */
    @Volatile private var cccdWriteInFlight = false
    /** Counts the CCCD writes taken from the queue, so a watchdog frees only its own write's slot. */
    private var cccdWritesTaken = 0
    /**
     * A characteristic that is read once after every queued CCCD write has finished, to get a
     * value before the first notification. It is consumed and set back to null by
     * pumpNextCccdWrite.
     */
    private var pendingInitialReadChar: BluetoothGattCharacteristic? = null
    /**
     * Limits the cache-refresh-and-rediscover fallback to one use per connection. Both the 4200 ms
     * discovery timeout and onServicesDiscovered set it, and a successful connect clears it.
     */
    @Volatile private var didRefreshStaleGattCache = false
    /**
     * Set by the first onServicesDiscovered, whatever its status. The delayed rediscovery paths
     * scheduled in onConnectionStateChange check it and stand down once any discovery result has
     * arrived.
     */
    @Volatile private var servicesDiscoveredOnce = false

    /**
     * Returns true only if the stack accepted the write request; the descriptor-write callback
     * arrives later. The CCCD is looked up by cccdUuid first, then by the standard 0x2902 prefix.
     * With neither present it returns false without writing.
     */
    private fun writeSingleCccd(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, payload: ByteArray): Boolean {
        val descriptor = characteristic.getDescriptor(cccdUuid)
            ?: characteristic.descriptors?.firstOrNull { it.uuid.toString().lowercase().startsWith("00002902") }
            ?: return false
        // The old one-argument writeDescriptor sends descriptor.value, so the value is set before
        // either API path runs.
        descriptor.value = payload
        return when {
            // On API 33+ the two-argument write returns a status int, and -1 stands in when it
            // throws. If that is not GATT_SUCCESS, the deprecated boolean write is tried as a
            // second chance.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                runCatching { gatt.writeDescriptor(descriptor, payload) }
                    .getOrDefault(-1) == BluetoothGatt.GATT_SUCCESS
                    || runCatching { gatt.writeDescriptor(descriptor) }.getOrDefault(false)
            else -> runCatching { gatt.writeDescriptor(descriptor) }.getOrDefault(false)
        }
    }

    /** 串行化 CCCD 写入，防止多订阅时写撞 */
    private fun pumpNextCccdWrite(gatt: BluetoothGatt) {
        // Writes for a gatt that is no longer active are dropped, which also stops a stale chain
        // of pumps.
        if (mainActivity.activeBleGatt !== gatt) return
        // next is chosen under the lock, but the write itself runs later on postOnBleMain, so the
        // lock is never held across a Bluetooth call.
        val next: Pair<BluetoothGattCharacteristic, ByteArray>?
        synchronized(pendingCccdQueue) {
            if (cccdWriteInFlight || pendingCccdQueue.isEmpty()) next = null
            else { cccdWriteInFlight = true; cccdWritesTaken++; next = pendingCccdQueue.removeFirst() }
        }
        // An empty queue, or one still busy with a write, both yield null. The initial read
        // therefore runs only when nothing is taken, and on the busy case it can also fire before
        // the last write is acknowledged.
        if (next == null) {
            // 队列空：执行暂存的初始读取
            pendingInitialReadChar?.let { readChar ->
                pendingInitialReadChar = null
                // The 180 ms delay leaves room after the last descriptor write. The read is
                // skipped if the connection was replaced or heart-rate was marked disconnected in
                // the meantime.
                mainActivity.postOnBleMain(180) {
                    if (mainActivity.activeBleGatt === gatt && mainActivity.isBleHrDeviceConnected) {
                        runCatching { gatt.readCharacteristic(readChar) }
                    }
                }
            }
            return
        }
        // Each write is posted with a 60 ms gap after the previous step rather than issued inline
        // from the callback.
        val writeNumber = cccdWritesTaken
        mainActivity.postOnBleMain(60) {
            if (mainActivity.activeBleGatt !== gatt) return@postOnBleMain
            val okStart = writeSingleCccd(gatt, next.first, next.second)
            // If the stack refuses the write, it is tried once more after 220 ms. If that also
            // fails, the slot is freed and the entry is dropped, so the queue moves on to the next
            // characteristic.
            if (!okStart) {
                mainActivity.postOnBleMain(220) {
                    if (mainActivity.activeBleGatt === gatt && !writeSingleCccd(gatt, next.first, next.second)) {
                        synchronized(pendingCccdQueue) { cccdWriteInFlight = false }
                        pumpNextCccdWrite(gatt)
                    }
                }
            } else {
                // Watchdog for a write the peripheral never acknowledges. If cccdWriteInFlight is
                // still set 750 ms later for this same write, the slot is freed so the remaining
                // entries are not stuck behind it.
                mainActivity.postOnBleMain(750) {
                    if (mainActivity.activeBleGatt === gatt && cccdWriteInFlight && cccdWritesTaken == writeNumber) {
                        synchronized(pendingCccdQueue) { cccdWriteInFlight = false }
                        pumpNextCccdWrite(gatt)
                    }
                }
            }
        }
    }

    /**
     * A successful connect resets the per-connection state and schedules discovery. Any other
     * state or status is treated as a disconnect and either schedules a reconnect or shows the
     * final error.
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    // Only one GATT is active at a time. A second connection that succeeds while
                    // another is active is closed immediately and ignored.
                    if (mainActivity.activeBleGatt != null && mainActivity.activeBleGatt !== gatt) {
                        runCatching { gatt.close() }
                        return
                    }
                    mainActivity.activeBleGatt = gatt
                    // These flags and the CCCD queue belong to the previous connection. They are
                    // cleared so that the refresh-once and discovered-once guards start fresh.
                    servicesDiscoveredOnce = false
                    didRefreshStaleGattCache = false
                    synchronized(pendingCccdQueue) {
                        pendingCccdQueue.clear()
                        cccdWriteInFlight = false
                    }
                    mainActivity.connectedBleDeviceName = name
                    mainActivity.connectedBleDeviceMac = mac
                    mainActivity.connectedBleAddress = mac
                    // The wake lock is acquired here, on the physical connect. The final-failure
                    // branch below hands it to releaseBleWakeLockIfIdle.
                    mainActivity.acquireBleAndWorkoutKeepAliveWakeLock(mainActivity.isSleepSanctuaryPlaying)
                    mainActivity.activeBleScannerStatusUpdater?.invoke(
                        mainActivity.tr("🔗 物理链路已连通 ($name)，正在枚举 GATT 0x180D 心率广播特征...",
                            "🔗 Link established ($name), discovering GATT 0x180D heart rate service...",
                            "🔗 リンク確立 ($name)、GATT 0x180D 心拍サービスを探索中...")
                    )
                    // 稍作延迟再 discoverServices；失败则刷新缓存后重试
                    mainActivity.postOnBleMain(280) {
                        // Manual disconnects and replaced connections cancel the pending
                        // discovery. If discoverServices is refused, a second attempt after 450 ms
                        // also refreshes the device cache, unless a discovery result has already
                        // arrived.
                        if (mainActivity.activeBleGatt !== gatt || mainActivity.isManualBleDisconnect) return@postOnBleMain
                        val discovered = runCatching { gatt.discoverServices() }.getOrDefault(false)
                        if (!discovered) {
                            mainActivity.postOnBleMain(450) {
                                if (mainActivity.activeBleGatt === gatt && !servicesDiscoveredOnce) {
                                    mainActivity.refreshBleGattDeviceCache(gatt)
                                    runCatching { gatt.discoverServices() }
                                }
                            }
                        }
                    }
                    // 超时仍未发现服务：刷新 GATT 缓存后再次发现
                    mainActivity.postOnBleMain(4200) {
                        if (mainActivity.activeBleGatt !== gatt || servicesDiscoveredOnce || mainActivity.isManualBleDisconnect) return@postOnBleMain
                        didRefreshStaleGattCache = true
                        mainActivity.refreshBleGattDeviceCache(gatt)
                        mainActivity.postOnBleMain(250) {
                            if (mainActivity.activeBleGatt === gatt && !servicesDiscoveredOnce) {
                                runCatching { gatt.discoverServices() }
                            }
                        }
                    }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // A null activeBleGatt counts as ours, so a disconnect that arrives before or
                    // after this connection was registered still updates the UI and may reconnect.
                    // Either way the handle is closed.
                    val isOurActiveGatt = mainActivity.activeBleGatt == null || mainActivity.activeBleGatt === gatt
                    runCatching { gatt.disconnect() }
                    runCatching { gatt.close() }
                    if (mainActivity.activeBleGatt === gatt) {
                        mainActivity.activeBleGatt = null
                    }
                    // The gatt is always closed above, even when the callback belongs to a
                    // superseded connection; only the state reset and reconnect logic are skipped.
                    if (!isOurActiveGatt) return  // 非当前活跃 GATT 的回调，忽略
                    mainActivity.isBleHrDeviceConnected = false
                    mainActivity.isBleWearableStepConnected = false
                    mainActivity.liveBleWearableCadenceSpm = 0
                    val isSysBluetoothOn = runCatching {
                        val btManager = mainActivity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                        btManager?.adapter?.isEnabled == true
                    }.getOrDefault(false)

                    // 非手动断开且系统蓝牙开启时，按递增延迟有限次数自动重连
                    if (!mainActivity.isManualBleDisconnect && isSysBluetoothOn && mainActivity.lastConnectedBleDeviceObj != null && mainActivity.bleReconnectAttemptCount < 6) {
                        mainActivity.bleReconnectAttemptCount++
                        if (!mainActivity.bleHasVerifiedHrOrWearableService) {
                            // Until a heart-rate or wearable service has been verified, each retry
                            // flips blePreferAutoTransportOnRetry, so consecutive attempts
                            // alternate its value.
                            mainActivity.blePreferAutoTransportOnRetry = !mainActivity.blePreferAutoTransportOnRetry
                        }
                        // Unverified devices retry fast for the first two attempts (1 → 750 ms, 2
                        // → 1500 ms) and then use the fixed ladder. A verified device uses the
                        // ladder from the start: 1800, 3500, 6000, 9500, then 14000 ms for
                        // attempts 5 and 6.
                        val delayMs = if (!mainActivity.bleHasVerifiedHrOrWearableService && mainActivity.bleReconnectAttemptCount <= 2) {
                            (mainActivity.bleReconnectAttemptCount * 750L)
                        } else when {
                            mainActivity.bleReconnectAttemptCount == 1 -> 1800L
                            mainActivity.bleReconnectAttemptCount == 2 -> 3500L
                            mainActivity.bleReconnectAttemptCount == 3 -> 6000L
                            mainActivity.bleReconnectAttemptCount == 4 -> 9500L
                            else -> 14000L
                        }
                        mainActivity.activeBleScannerStatusUpdater?.invoke(
                            mainActivity.tr(
                                "⚡ GATT 握手状态码 ($status)，正在切换双模传输通道自动重试 (${mainActivity.bleReconnectAttemptCount}/6)：$name...",
                                "⚡ GATT status ($status), retrying with alternate BLE transport (${mainActivity.bleReconnectAttemptCount}/6): $name...",
                                "⚡ GATTステータス ($status)、別チャネルで再試行中 (${mainActivity.bleReconnectAttemptCount}/6)：$name..."
                            )
                        )
                        // UI views may only be touched on the UI thread. The activity-alive check
                        // avoids updating a finishing or destroyed activity.
                        mainActivity.runOnUiThread {
                            if (!mainActivity.isFinishing && !mainActivity.isDestroyed) {
                                mainActivity.refreshBleConnectionUiInPlace()
                                // 状态视图可能尚未初始化
                                val statusView = try { mainActivity.tvBleStatus } catch (e: UninitializedPropertyAccessException) { null }
                                statusView?.text =
                                    mainActivity.tr(
                                        "⚡ 蓝牙链路重连握手中 (${mainActivity.bleReconnectAttemptCount}/6 · $name)...",
                                        "⚡ Reconnecting BLE #${mainActivity.bleReconnectAttemptCount}/6 ($name)...",
                                        "⚡ BLE再接続中 (${mainActivity.bleReconnectAttemptCount}/6) ($name)..."
                                    )
                            }
                        }
                        // Conditions are checked again after the delay, so a manual disconnect or
                        // a connection that recovered in the meantime cancels the retry. The
                        // trailing true passed to connectToRealBleGattDevice marks the call as a
                        // retry.
                        mainActivity.postOnBleMain(delayMs) {
                            if (!mainActivity.isFinishing && !mainActivity.isDestroyed && !mainActivity.isManualBleDisconnect && !mainActivity.isBleHrDeviceConnected) {
                                val device = mainActivity.lastConnectedBleDeviceObj
                                if (device != null) {
                                    runCatching { mainActivity.connectToRealBleGattDevice(device, name, mac, true) }
                                }
                            }
                        }
                    } else {
                        // This is the final failure path, reached when retries are exhausted or
                        // not allowed. The connecting target and the live heart rate are cleared,
                        // and the wake lock is released if nothing else needs it.
                        mainActivity.bleConnectingTargetMac = ""
                        mainActivity.liveBleHeartRateBpm = 0
                        mainActivity.releaseBleWakeLockIfIdle()
                        mainActivity.activeBleScannerStatusUpdater?.invoke(
                            mainActivity.tr(
                                "! 未能与 $name 建立稳定的 BLE 连接 (状态码 $status)。请确认手表已开启「心率广播」并保持在广播界面后点击「重新扫描」。",
                                "! Could not connect to $name (status $status). Ensure Heart Rate Broadcast is enabled on watch and rescan.",
                                "! $name に接続できませんでした (status $status)。心拍ブロードキャストを確認し再スキャンしてください。"
                            )
                        )
                        mainActivity.activeBleScannerListUpdater?.invoke()
                        mainActivity.runOnUiThread {
                            if (!mainActivity.isFinishing && !mainActivity.isDestroyed) {
                                mainActivity.refreshBleConnectionUiInPlace()
                                // The disconnect toast is shown only for a device that had a
                                // verified service. Devices that never got that far show only the
                                // status message.
                                if (mainActivity.bleHasVerifiedHrOrWearableService) Toast.makeText(
                                    mainActivity,
                                    mainActivity.tr("○ 蓝牙外设已断开：$name", "○ BLE Disconnected: $name", "○ 切断されました：$name"),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }
            }
    }

    /**
     * A discovery result for a superseded gatt is ignored. A failed status triggers at most one
     * cache refresh and rediscovery, after which later failures simply return.
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (mainActivity.activeBleGatt !== gatt) return
            servicesDiscoveredOnce = true
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (!didRefreshStaleGattCache) {
                    didRefreshStaleGattCache = true
                    mainActivity.refreshBleGattDeviceCache(gatt)
                    mainActivity.postOnBleMain(420) {
                        if (mainActivity.activeBleGatt === gatt) runCatching { gatt.discoverServices() }
                    }
                }
                return
            }

            // Constructor values are copied into locals before the runCatching block. Any
            // exception inside that block is swallowed, which ends discovery handling for that
            // pass.
            val hr180dUuid = hrServiceUuid
            val hrMeasUuid = hrMeasureCharUuid
            val currName = name
            val currMac = mac
            val currCccdUuid = cccdUuid
            runCatching {
                val uuid1814 = UUID.fromString("00001814-0000-1000-8000-00805f9b34fb")
                val uuid2A53 = UUID.fromString("00002a53-0000-1000-8000-00805f9b34fb")
                val uuidFEE0 = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb")
                val uuidFF06 = UUID.fromString("0000ff06-0000-1000-8000-00805f9b34fb")
                // 先按标准服务查找心率测量特征，找不到则在全部服务中按 UUID 前缀匹配
                var hrMeasChar = gatt.getService(hr180dUuid)?.getCharacteristic(hrMeasUuid)
                if (hrMeasChar == null) {
                    gatt.services?.forEach { svc ->
                        if (hrMeasChar == null) {
                            hrMeasChar = svc.characteristics?.firstOrNull { it.uuid == hrMeasUuid || it.uuid.toString().lowercase().startsWith("00002a37") }
                        }
                    }
                }
                val rscMeasChar = gatt.getService(uuid1814)?.getCharacteristic(uuid2A53)
                val miMeasChar = gatt.getService(uuidFEE0)?.getCharacteristic(uuidFF06)

                // 未找到心率特征时先刷新一次 GATT 缓存再重新发现
                if (hrMeasChar == null && !didRefreshStaleGattCache) {
                    didRefreshStaleGattCache = true
                    val refreshed = mainActivity.refreshBleGattDeviceCache(gatt)
                    mainActivity.activeBleScannerStatusUpdater?.invoke(
                        mainActivity.tr("🔄 正在强制刷新 Android 系统 GATT 服务缓存 (识别华为手表动态挂载的 0x180D 心率广播)...",
                            "🔄 Refreshing stale Android GATT cache to detect Huawei dynamic 0x180D HR broadcast...",
                            "🔄 AndroidのGATTキャッシュを更新し0x180D心拍サービスを再取得中...")
                    )
                    mainActivity.postOnBleMain(if (refreshed) 480L else 350L) {
                        if (mainActivity.activeBleGatt === gatt && !mainActivity.isManualBleDisconnect) {
                            runCatching { gatt.discoverServices() }
                        }
                    }
                    return@runCatching
                }

                // With none of the three characteristics present, another scanned entry with a
                // different MAC that advertises 0x180D is preferred. The code switches to that
                // entry instead of failing.
                if (hrMeasChar == null && rscMeasChar == null && miMeasChar == null) {
                    val dedicatedHrEntry = mainActivity.scannedBleDevices.firstOrNull { it.advertisesHr180d && !it.mac.equals(currMac, ignoreCase = true) }
                    if (dedicatedHrEntry != null) {
                        mainActivity.activeBleScannerStatusUpdater?.invoke(
                            mainActivity.tr("🔀 检测到该手表通过独立隐私通道 (${dedicatedHrEntry.mac}) 发送 0x180D 心率广播，正在自动切换直连...",
                                "🔀 Auto-switching to dedicated 0x180D HR broadcast channel (${dedicatedHrEntry.mac})...",
                                "🔀 専用の 0x180D 心拍ブロードキャストチャネル (${dedicatedHrEntry.mac}) に自動切替中...")
                        )
                        mainActivity.postOnBleMain(150) {
                            // The switch clears blePreferAutoTransportOnRetry and calls connect
                            // without the retry argument.
                            mainActivity.blePreferAutoTransportOnRetry = false
                            mainActivity.connectToRealBleGattDevice(dedicatedHrEntry.device, dedicatedHrEntry.name, dedicatedHrEntry.mac)
                        }
                        return@runCatching
                    }

                    // Marking the disconnect as manual makes the STATE_DISCONNECTED callback that
                    // follows skip automatic reconnects. Otherwise it would keep retrying a device
                    // that exposes no usable service.
                    mainActivity.isManualBleDisconnect = true
                    mainActivity.isBleHrDeviceConnected = false
                    mainActivity.bleHasVerifiedHrOrWearableService = false
                    mainActivity.bleConnectingTargetMac = ""
                    runCatching { gatt.disconnect() }
                    runCatching { gatt.close() }
                    if (mainActivity.activeBleGatt === gatt) mainActivity.activeBleGatt = null

                    val errMsg = mainActivity.tr(
                        "⚠️ 已连通「$currName」，但该通道未公开 0x180D 心率广播服务！\n" +
                        "• 华为/荣耀手表手环：请在手表端打开「设置 > 运动与健康(或心率) > 心率广播」开启并保持在广播界面，然后点下方「🔄 重新扫描心率广播」，优先选择带【📡 0x180D 心率广播】标记的条目。",
                        "⚠️ Connected to '$currName', but 0x180D Heart Rate service is not active on this channel.\n" +
                        "• On Huawei/Honor watch: Enable 'Settings > Heart Rate Broadcast', keep screen active, and tap Rescan.",
                        "⚠️ 「$currName」には0x180D心拍サービスが公開されていません。ウォッチ側で「心拍ブロードキャスト」をオンにして再スキャンしてください。"
                    )
                    mainActivity.activeBleScannerStatusUpdater?.invoke(errMsg)
                    mainActivity.activeBleScannerListUpdater?.invoke()

                    mainActivity.runOnUiThread {
                        if (!mainActivity.isFinishing && !mainActivity.isDestroyed) {
                            mainActivity.refreshBleConnectionUiInPlace()
                            Toast.makeText(mainActivity, errMsg, Toast.LENGTH_LONG).show()
                        }
                    }
                    return@runCatching
                }

                // This is the success path. Verification and a zero attempt count make any later
                // reconnect use the slower delay ladder and stop the transport toggling.
                mainActivity.bleHasVerifiedHrOrWearableService = true
                mainActivity.isBleHrDeviceConnected = true
                mainActivity.bleConnectingTargetMac = ""
                mainActivity.bleReconnectAttemptCount = 0
                mainActivity.connectedBleDeviceName = currName
                mainActivity.connectedBleDeviceMac = currMac
                mainActivity.connectedBleAddress = currMac

                // 协商队列：逐个写 CCCD，onDescriptorWrite 触发下一个
                synchronized(pendingCccdQueue) {
                    pendingCccdQueue.clear()
                    cccdWriteInFlight = false
                    hrMeasChar?.let { ch ->
                        gatt.setCharacteristicNotification(ch, true)
                        // Notify is preferred when the characteristic supports both notify and
                        // indicate. Notify is also the fallback when neither property bit is set.
                        val payload = when {
                            ch.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            ch.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                            else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        }
                        pendingCccdQueue.addLast(ch to payload)
                        // 可读时暂存，待 CCCD 写完后读取一次初值
                        if (ch.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0) {
                            pendingInitialReadChar = ch
                        }
                    }
                    rscMeasChar?.let { ch ->
                        mainActivity.isBleWearableStepConnected = true
                        gatt.setCharacteristicNotification(ch, true)
                        pendingCccdQueue.addLast(ch to BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    }
                    miMeasChar?.let { ch ->
                        mainActivity.isBleWearableStepConnected = true
                        gatt.setCharacteristicNotification(ch, true)
                        // The FEE0/FF06 characteristic gets a CCCD write only if it has a
                        // descriptor at cccdUuid. Without one it becomes the initial-read target,
                        // but only when heart rate has not already claimed that slot.
                        if (ch.getDescriptor(currCccdUuid) != null) {
                            pendingCccdQueue.addLast(ch to BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        } else if (pendingInitialReadChar == null) {
                            pendingInitialReadChar = ch
                        }
                    }
                }
                // 触发第一次写入
                pumpNextCccdWrite(gatt)

                mainActivity.activeBleScannerStatusUpdater?.invoke(mainActivity.tr(
                    "✓ 已成功订阅 0x180D 心率广播：$currName · 实时脉搏流与息屏重连守护已激活！",
                    "✓ Subscribed to 0x180D HR Broadcast: $currName",
                    "✓ 0x180D 心拍ブロードキャスト接続完了：$currName"))
                mainActivity.activeBleScannerListUpdater?.invoke()
                mainActivity.activeBleScannerAutoDismissOnHrReady?.invoke()
                mainActivity.runOnUiThread {
                    if (!mainActivity.isFinishing && !mainActivity.isDestroyed) {
                        mainActivity.refreshBleConnectionUiInPlace()
                        // 仅在未开始运动且未播放睡眠时整页重绘
                        if (!mainActivity.hasWorkoutStarted && !mainActivity.isSleepSanctuaryPlaying) {
                            runCatching { mainActivity.renderFullAppWithTheme() }
                        }
                        Toast.makeText(
                            mainActivity,
                            mainActivity.tr("✓ 已连通心率广播：$currName · 息屏保活与断线自重连已开启", "✓ HR Broadcast Connected: $currName", "✓ 心拍接続完了：$currName"), Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
    }

    /** 把手环步频换算成小数步数累积，避免瞬时丢步；在 UI 主线程触发 onRealHardwareStepsDetected */
    private fun handleIncomingBleRscWearablePacket(data: ByteArray?) {
        // Only bytes 1–3 are read: speed as a little-endian uint16 in 1/256 m/s, and cadence as a
        // uint8 in steps per minute. Byte 0 and any later fields are ignored.
        if (data == null || data.size < 4) return
        val speedMps = ((data[1].toInt() and 0xFF) or ((data[2].toInt() and 0xFF) shl 8)) / 256.0f
        val cadenceSpm = data[3].toInt() and 0xFF
        val nowBootMs = SystemClock.elapsedRealtime()
        mainActivity.isBleWearableStepConnected = true
        // Any packet that is long enough marks the wearable as connected. A cadence outside
        // 45..205 spm is discarded before it touches cadence or step state; only its arrival
        // time is kept, so the next walking packet counts the gap since this one.
        if (cadenceSpm !in 45..205) { mainActivity.lastBleRscPacketUptimeMs = nowBootMs; return } // 步频物理边界，过滤底噪/越界
        mainActivity.liveBleWearableCadenceSpm = cadenceSpm

        // Steps are cadence times elapsed time. The gap since the last packet is clamped to
        // 0.1–2.5 s, and the first packet counts as 1 s. For example, 120 spm with a 500 ms gap
        // adds 2 × 0.5 = 1.0 step, and a 5 s gap counts as 2.5 s, giving 5.0 steps.
        val intervalSec = if (mainActivity.lastBleRscPacketUptimeMs > 0L) {
            ((nowBootMs - mainActivity.lastBleRscPacketUptimeMs).coerceIn(100L, 2500L)) / 1000.0
        } else 1.0
        mainActivity.lastBleRscPacketUptimeMs = nowBootMs
        mainActivity.bleRscStepRemainder += (cadenceSpm / 60.0) * intervalSec

        // Only whole steps leave the remainder. With a remainder of 1.7, one step is reported and
        // 0.7 carries over to the next packet.
        val acquiredSteps = mainActivity.bleRscStepRemainder.toInt()
        if (acquiredSteps < 1) return
        mainActivity.bleRscStepRemainder -= acquiredSteps
        mainActivity.lastStepEventTimeMs = nowBootMs
        mainActivity.lastRealStepUptimeMs = nowBootMs
        mainActivity.insLockedCadenceSpm = cadenceSpm
        mainActivity.insLastConfirmedWalkingUptimeMs = nowBootMs

        // RSC speed is used only when the GPS speed is effectively zero (below 0.2 m/s) and the
        // RSC value lies in 0.3–6.0 m/s. A live GPS reading is never overwritten.
        if (speedMps in 0.3f..6.0f && mainActivity.currentGpsSpeedMps < 0.2f) {
            mainActivity.currentGpsSpeedMps = speedMps
        }

        // At most 6 steps are reported per packet. The full acquired count was already subtracted
        // from the remainder, so any steps above 6 are not carried over.
        val capturedSteps = acquiredSteps.coerceAtMost(6)
        mainActivity.runOnUiThread {
            if (!mainActivity.isFinishing && !mainActivity.isDestroyed) {
                mainActivity.activeStepSourceLiveTag = mainActivity.tr("⌚手表/手环BLE步频", "⌚BLE Wearable RSC", "⌚BLEウォッチ歩調")
                mainActivity.onRealHardwareStepsDetected(capturedSteps, nowBootMs, true)
            }
        }
    }

    /**
     * 步数快照包：与上一次基线差分得出步数增量（每包最多 25 步），
     * 首个包只记录基线。
     */
    private fun handleIncomingBleBandStepsPacket(data: ByteArray?) {
        // Four or more bytes are read as a little-endian 32-bit total. Two or three bytes are read
        // as a 16-bit total. A 32-bit value with its top bit set comes out negative and the packet
        // is dropped.
        if (data == null || data.size < 2) return
        val rawTotal: Int
        if (data.size >= 4) {
            rawTotal = (data[0].toInt() and 0xFF) or
                       ((data[1].toInt() and 0xFF) shl 8) or
                       ((data[2].toInt() and 0xFF) shl 16) or
                       ((data[3].toInt() and 0xFF) shl 24)
        } else {
            rawTotal = (data[0].toInt() and 0xFF) or ((data[1].toInt() and 0xFF) shl 8)
        }
        if (rawTotal < 0) return
        mainActivity.isBleWearableStepConnected = true
        val nowMs = SystemClock.elapsedRealtime()
        // A negative baseline means no snapshot has been seen yet. The first packet only sets the
        // baseline, so steps counted before connecting are not reported.
        if (mainActivity.bleWearableStepBaseline < 0) {
            mainActivity.bleWearableStepBaseline = rawTotal
            return
        }
        // The delta is clamped to 0..25, so a counter that goes backwards reports nothing, and a
        // jump from 100 to 140 reports 25. The baseline always moves to the new total, so any
        // excess is discarded.
        val delta = (rawTotal - mainActivity.bleWearableStepBaseline).coerceIn(0, 25)
        mainActivity.bleWearableStepBaseline = rawTotal
        if (delta > 0) {
            mainActivity.lastStepEventTimeMs = nowMs
            mainActivity.lastRealStepUptimeMs = nowMs
            mainActivity.insLastConfirmedWalkingUptimeMs = nowMs
            mainActivity.runOnUiThread {
                if (!mainActivity.isFinishing && !mainActivity.isDestroyed) {
                    mainActivity.activeStepSourceLiveTag = mainActivity.tr("⌚手环硬件计步直连", "⌚BLE Band Steps", "⌚BLEバンド歩数")
                    mainActivity.onRealHardwareStepsDetected(delta, nowMs, true)
                }
            }
        }
    }

    /**
     * 解析标准 Heart Rate Measurement (0x2A37) 包，按 Flag bit0 取 UINT8/UINT16 BPM，
     * 同时把 R-R 间隔（bit4=1 时尾部出现，单位 1/1024 秒）换算为毫秒交给睡眠模块。
     */
    private fun handleIncomingHeartRatePacket(data: ByteArray?) {
        // The flag byte decides the layout. Bit0 selects a uint16 BPM, bit3 adds a 2-byte energy
        // field, and bit4 appends R-R intervals. With bit0 set but only 2 bytes present, the BPM
        // is read from the single byte that exists.
        if (data == null || data.size < 2) return
        val flag = data[0].toInt()
        val hrFormat16 = (flag and 0x01) != 0
        val hrIdx = 1 // 所有 HR 测量包中 BPM 字段固定在 offset 1
        val bpm = if (hrFormat16 && data.size >= 3) {
            (data[hrIdx].toInt() and 0xFF) or ((data[hrIdx + 1].toInt() and 0xFF) shl 8)
        } else {
            data[hrIdx].toInt() and 0xFF
        }
        // 跳过 BPM + 可选 EE（Energy Expended，bit3）
        var payloadIdx = 1 + (if (hrFormat16) 2 else 1)
        if ((flag and 0x08) != 0) payloadIdx += 2
        // 解析 R-R 间隔（bit4）：每 2 字节一个，单位 1/1024s → 毫秒
        val rrMs = ArrayList<Int>()
        if ((flag and 0x10) != 0) {
            while (payloadIdx + 1 < data.size) {
                val rawRr = (data[payloadIdx].toInt() and 0xFF) or
                            ((data[payloadIdx + 1].toInt() and 0xFF) shl 8)
                // R-R intervals are in 1/1024 s. A raw value of 1024 becomes 1000 ms and 820
                // becomes 801 ms. Only 300–1800 ms values are kept, and a trailing odd byte is
                // ignored by the loop bound.
                val ms = ((rawRr * 1000.0) / 1024.0).roundToInt()
                if (ms in 300..1800) rrMs.add(ms)
                payloadIdx += 2
            }
        }
        // R-R intervals are forwarded to sleep before the BPM range check. A packet with an
        // out-of-range BPM still delivers its intervals.
        if (rrMs.isNotEmpty()) {
            val capturedRr = rrMs.toList()
            mainActivity.runOnUiThread {
                if (!mainActivity.isFinishing && !mainActivity.isDestroyed) {
                    capturedRr.forEach { mainActivity.onSleepRrIntervalReceived(it) }
                }
            }
        }
        // BPM outside 30..235 changes no heart-rate state. A BPM of exactly 0 still refreshes the
        // connection UI.
        if (bpm !in 30..235) {
            if (bpm == 0) mainActivity.runOnUiThread {
                if (!mainActivity.isFinishing && !mainActivity.isDestroyed) mainActivity.refreshBleConnectionUiInPlace()
            }
            return
        }
        // 在 UI 线程同步心率到睡眠、运动与波形各模块
        mainActivity.runOnUiThread {
            if (!mainActivity.isFinishing && !mainActivity.isDestroyed) {
                mainActivity.isBleHrDeviceConnected = true
                mainActivity.bleHasVerifiedHrOrWearableService = true
                mainActivity.liveBleHeartRateBpm = bpm
                // 睡眠相关：记录融合心率
                if (bpm in 30..205) {
                    mainActivity.sleepFusedHrBpm = bpm
                    // 睡眠播放中覆写最后一个点，否则追加到滚动轨迹
                    if (mainActivity.isSleepSanctuaryPlaying && !mainActivity.isSleepSanctuaryPaused) {
                        if (mainActivity.sleepSessionHrTrace.isNotEmpty()) {
                            mainActivity.sleepSessionHrTrace[mainActivity.sleepSessionHrTrace.lastIndex] = bpm
                        }
                    } else {
                        mainActivity.sleepSessionHrTrace.add(bpm)
                        if (mainActivity.sleepSessionHrTrace.size > 48) mainActivity.sleepSessionHrTrace.removeAt(0)
                        mainActivity.sleepSessionTargetBpmTrace.add(mainActivity.sleepCurrentBpm.toFloat())
                        if (mainActivity.sleepSessionTargetBpmTrace.size > 48) mainActivity.sleepSessionTargetBpmTrace.removeAt(0)
                    }
                    if (mainActivity.sleepChartHrSeries.isNotEmpty() && mainActivity.isSleepSanctuaryPlaying && !mainActivity.isSleepSanctuaryPaused) {
                        mainActivity.sleepChartHrSeries[mainActivity.sleepChartHrSeries.lastIndex] = bpm
                    }
                    // 睡眠弹窗显示中时触发一次刷新
                    val dialog = mainActivity.activeSleepDialog
                    if (dialog != null && dialog.isShowing) {
                        mainActivity.activeSleepDialogTickCallback?.invoke()
                    }
                }
                (mainActivity.walkingEngine as? WalkingEngineServiceImpl)?.ingestRawHeartRateSample(bpm)
                // 实时维护当前心率 session 峰值（仅工作中收集）
                if (mainActivity.hasWorkoutStarted && mainActivity.isWorkoutActive && bpm > mainActivity.peakWorkoutHeartRateBpm) {
                    mainActivity.peakWorkoutHeartRateBpm = bpm
                }
                // 暂停/结束后 3–75 秒内的心率回落记为 HRR60
                if (!mainActivity.isWorkoutActive || !mainActivity.hasWorkoutStarted) {
                    val anchorHr = mainActivity.pauseOrStopAnchorHrBpm
                    if (anchorHr > 0) {
                        val dt = SystemClock.elapsedRealtime() - mainActivity.pauseOrStopAnchorUptimeMs
                        if (dt in 3000L..75000L) {
                            val drop = (anchorHr - bpm).coerceAtLeast(0)
                            if (drop > mainActivity.measuredHrr60DropBpm) {
                                mainActivity.measuredHrr60DropBpm = drop
                                mainActivity.simulatedHrr60DropBpm = drop
                            }
                        }
                    }
                }
                // 历史超过 48 个样本时滚动窗口
                if (mainActivity.realHeartRateHistory.size >= 48) {
                    mainActivity.realHeartRateHistory.removeAt(0) // 滚动波形
                    // 历史数据弹出后，所有 Event Markers 索引整体前移，并剔除越界项
                    val markerIter = mainActivity.liveHeartRateEventMarkers.listIterator()
                    while (markerIter.hasNext()) {
                        val marker = markerIter.next()
                        if (marker.sampleIndex <= 0) {
                            markerIter.remove()
                        } else {
                            markerIter.set(marker.copy(sampleIndex = marker.sampleIndex - 1))
                        }
                    }
                }
                mainActivity.realHeartRateHistory.add(bpm)
                mainActivity.refreshBleConnectionUiInPlace()
                // Karvonen 心率区间条同步更新（视图可能尚未初始化）
                val zoneBar = try { mainActivity.karvonenZoneBarView } catch (e: UninitializedPropertyAccessException) { null }
                zoneBar?.updateCurrentBpm(bpm)
                // 心率波形追加样本（视图可能尚未初始化）
                val waveView = try { mainActivity.heartRateWaveView } catch (e: UninitializedPropertyAccessException) { null }
                waveView?.let { wv ->
                    wv.setBleConnectedState(true)
                    wv.appendBpmSample(bpm)
                }
            }
        }
    }

    /**
     * 统一的通知包分发：根据 UUID 前缀分流 heart-rate / wearable RSC / band-steps。
     */
    private fun dispatchBleCharacteristicPayload(uuid: UUID, payload: ByteArray?) {
        // Routing is by UUID prefix, so the same parser handles a characteristic found under any
        // service. 0x2A37 or hrMeasureCharUuid goes to heart rate, 0x2A53 to RSC, and FF06 or FEE1
        // to band steps. Any other UUID is ignored, and parser exceptions are swallowed.
        val measUuid = hrMeasureCharUuid
        runCatching {
            val uuidStr = uuid.toString().lowercase()
            when {
                uuid == measUuid || uuidStr.startsWith("00002a37") -> handleIncomingHeartRatePacket(payload)
                uuidStr.startsWith("00002a53") -> handleIncomingBleRscWearablePacket(payload)
                uuidStr.startsWith("0000ff06") || uuidStr.startsWith("0000fee1") -> handleIncomingBleBandStepsPacket(payload)
            }
        }
    }

    /**
     * This overload is the one delivered on older API levels and reads the value from the
     * characteristic. The API 33+ overload below receives the value directly, and both take the
     * same path.
     */
    @Deprecated("Deprecated in API 33")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        dispatchBleCharacteristicPayload(characteristic.uuid, characteristic.value)
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        dispatchBleCharacteristicPayload(characteristic.uuid, value)
    }

    /** 特征读取回调：读取成功时按与通知相同的方式分发 */
    @Deprecated("Deprecated in API 33")
    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // Reads use the same parsers as notifications. This is how the initial read queued by
        // pumpNextCccdWrite feeds the UI, and failed reads are dropped.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            dispatchBleCharacteristicPayload(characteristic.uuid, characteristic.value)
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            dispatchBleCharacteristicPayload(characteristic.uuid, value)
        }
    }

    /**
     * The acknowledgement frees the slot whether or not the write succeeded, and a failed CCCD
     * write is not retried. The pump then sends the next queued write, or the stored initial read
     * once the queue is empty.
     */
    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        // 协商回执到达：无论成败都释放队列锁，pumpNextCccdWrite 会发下一个 CCCD 或执行暂存的初始读取
        synchronized(pendingCccdQueue) { cccdWriteInFlight = false }
        pumpNextCccdWrite(gatt)
    }
}
