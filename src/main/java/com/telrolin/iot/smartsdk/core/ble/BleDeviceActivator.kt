/*
 * Drives Wi-Fi provisioning of a Bluetooth LE device over GATT. It connects to the device in the
 * options, negotiates the MTU and discovers services. It then enables notifications and walks a
 * state table that writes the channel, SSID, password and a boarding command, optionally followed
 * by CS2 parameters. Control returns through gattCallback: each successful characteristic or
 * descriptor write calls stateMachineProcess, while notifications drive the TCP/UDP or CS2 stages
 * and completion, with progress text and a final integer code sent to the options' callback.
 * setOptions must come before connect, and the disconnect flag, currentState and bleGatt are
 * shared by GATT callbacks, coroutines and timer threads.
 */
package com.telrolin.iot.smartsdk.core.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.telrolin.iot.smartsdk.core.log.BKSmartLog
import com.telrolin.iot.smartsdk.core.utils.Checker
import com.telrolin.iot.smartsdk.options.BkSmartBleActivateOptions
import com.telrolin.iot.smartsdk.options.Transmission
import com.telrolin.iot.smartsdk.options.WifiMode
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("MissingPermission")
class BleDeviceActivator {
    companion object {

        /**
         * Boarding type definitions
         */
        private const val OP_UNKNOWN = 0x0000
        /**
         * Opcodes fill the first two bytes of every frame written to the operation characteristic
         * and of every notification; notificationDataHandle switches on the same values.
         */
        private const val OP_STATION_START = 0x0001
        private const val OP_SOFT_AP_START = 0x0002
        private const val OP_SERVICE_UDP_START = 0x0003
        private const val OP_SERVICE_TCP_START = 0x0004
        private const val OP_SET_CS2_DID = 0x0005
        private const val OP_SET_CS2_API_LICENSE = 0x0006
        private const val OP_SET_CS2_KEY = 0x0007
        private const val OP_SET_CS2_INIT_STRING = 0x0008
        private const val OP_SERVICE_P2P_CS2_START = 0x0009
        private const val OP_SERVICE_P2P_BLE_DISABLE = 0x000A
        private const val OP_SET_CHANNEL = 0x000B


        /**
         * onCharacteristicWrite compares these against UUID.toString(), which is lowercase, so
         * they must stay lowercase; elsewhere they are parsed with uuid().
         */
        private const val SERVICE_UUID = "0000fa00-0000-1000-8000-00805f9b34fb"
        private const val NOTIFICATION_UUID = "0000ea01-0000-1000-8000-00805f9b34fb"
        private const val OPERATION_UUID = "0000ea02-0000-1000-8000-00805f9b34fb"
        private const val SSID_UUID = "0000ea05-0000-1000-8000-00805f9b34fb"
        private const val PASSWORD_UUID = "0000ea06-0000-1000-8000-00805f9b34fb"
        /**
         * Client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
         * asks the device to send notifications.
         */
        private const val DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb"

        /**
         * getNextState reads only this column of wifiBoardingStatus; the other two columns hold
         * PROCESS_IGNORE in every row.
         */
        private const val NEXT_STATUS_INDEX = 0
        /**
         * Sentinel for "no further step"; it lies outside the table's row range, so getNextState
         * returns it before indexing.
         */
        private const val PROCESS_IGNORE = 0xEEEE

        private const val PRO_STATUS_EXIT = 0xFFFF

        /**
         * Process states double as row indexes of wifiBoardingStatus, so each value must stay
         * below the table size of 12.
         */
        private const val PROCESS_NOTIFICATION_ENABLE = 0
        private const val PROCESS_CHANNEL = 1
        private const val PROCESS_SSID = 2
        private const val PROCESS_PASSWORD = 3
        private const val PROCESS_WIFI_BOARDING = 4
        /**
         * The table never leads here: notificationDataHandle sets it directly after a station
         * connection with CS2 transmission, and its row then starts the CS2 chain.
         */
        private const val PROCESS_CS2_CONFIG_START = 6
        private const val PROCESS_CS2_DID = 7
        private const val PROCESS_CS2_API_LICENSE = 8
        private const val PROCESS_CS2_KEY = 9
        private const val PROCESS_CS2_INIT_STRING = 10
        private const val PROCESS_P2P_CS2_START = 11
    }


    /**
     * Set by setOptions. With null options, connect starts neither a timeout nor a connection, and
     * every step writes nothing.
     */
    private var options: BkSmartBleActivateOptions? = null

    /**
     * Assigned by each connectInner and read by every write step; null until the first connection.
     */
    private var bleGatt: BluetoothGatt? = null

    /**
     * Kept from connect so the reconnect path in gattCallback can call connectInner without a
     * Context argument.
     */
    private var context: Context? = null

    /**
     * True after disConnect until the next connect. The delayed reconnect and
     * stateMachineProcess(newState) check it before acting.
     */
    private var disconnect = false

    /**
     * Either a table row index or PROCESS_IGNORE. Write callbacks read it to decide whether a
     * completed write belongs to the current step.
     */
    private var currentState = 0

    /**
     * State machine transition table: the next state for each process state
     */
    private val wifiBoardingStatus: Array<IntArray> = arrayOf(
        intArrayOf(PROCESS_CHANNEL, PROCESS_IGNORE, PROCESS_IGNORE),                                               //0
        intArrayOf(PROCESS_SSID, PROCESS_IGNORE, PROCESS_IGNORE),                                                  //1
        intArrayOf(PROCESS_PASSWORD, PROCESS_IGNORE, PROCESS_IGNORE),                                              //2
        intArrayOf(PROCESS_WIFI_BOARDING, PROCESS_IGNORE, PROCESS_IGNORE),                                         //3
        intArrayOf(PROCESS_IGNORE, PROCESS_IGNORE, PROCESS_IGNORE),                                                //4
        intArrayOf(PROCESS_IGNORE, PROCESS_IGNORE, PROCESS_IGNORE),                                                //5
        intArrayOf(PROCESS_CS2_DID, PROCESS_IGNORE, PROCESS_IGNORE),                                               //6
        intArrayOf(PROCESS_CS2_API_LICENSE, PROCESS_IGNORE, PROCESS_IGNORE),                                       //7
        intArrayOf(PROCESS_CS2_KEY, PROCESS_IGNORE, PROCESS_IGNORE),                                               //8
        intArrayOf(PROCESS_CS2_INIT_STRING, PROCESS_IGNORE, PROCESS_IGNORE),                                       //9
        intArrayOf(PROCESS_P2P_CS2_START, PROCESS_IGNORE, PROCESS_IGNORE),                                         //10
        intArrayOf(PROCESS_IGNORE, PROCESS_IGNORE, PROCESS_IGNORE)                                                 //11
    )


    /**
     * Runs the delayed operation writes off the caller's thread; gattCallback has its own scope
     * for reconnects.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * startTimeoutTimer replaces this task for each activation; disConnect and updateResult cancel
     * it.
     */
    private var timeoutTask = newTimeoutTask()

    /**
     * Fires once after activateTimeout. It cancels itself, so the 20 s period set in
     * startTimeoutTimer never repeats it, then disconnects through disConnect, which also sets the
     * disconnect flag, and reports code 105.
     */
    private fun newTimeoutTask() = object : TimerTask() {
        override fun run() {
            printD("ble activator time out")
            runCatching { this.cancel() }
            // 断开蓝牙
            disConnect()
            options?.onBleActivateCallback?.onResult(105)
        }
    }

    /**
     * ble设备感知回调
     */
    @SuppressLint("MissingPermission")
    private val gattCallback = object : BluetoothGattCallback() {

        // Last connection state handled; -1 until the first callback so any first state is
        // processed, and reset by clear for the next connection.
        private var preState = -1

        // Wait before reconnecting after an error status in onConnectionStateChange.
        val delayTime = 500L

        // Interval at which discoverServices is repeated until onServicesDiscovered or clear
        // removes the pending message.
        val discoveryServiceDelayTime: Long = 2000L

        val MSG_DISCOVER_SERVICE = 1

        /**
         * 发现服务标志
         */
        private var serviceDiscovered = false

        /**
         * 定义锁，同步处理MTU申请超时和事件处理
         */
        val lock = ReentrantLock()

        // Separate scope for the delayed reconnects launched by onConnectionStateChange.
        private val scope = CoroutineScope(Dispatchers.IO)

        /**
         * 设置MTU超时处理任务
         */
        private var requestMtuTimerTask = newRequestMtuTimerTask()

        // The cancelled flag is read and set under lock both here and in onMtuChanged. Whichever
        // of the 5 s timeout and the MTU reply comes first is then the only one to call discovery;
        // TimerTask.cancel alone does not tell the other side which won.
        private fun newRequestMtuTimerTask() = object : TimerTask() {

            var cancelled = false

            // On its first run it marks itself cancelled, stops its 10 s repetition and then
            // starts discovery outside the lock. If onMtuChanged got there first, it returns
            // without discovering; an exception releases the lock and also skips discovery.
            override fun run() {
                try {
                    lock.lock()
                    if (cancelled) {
                        printD("receive mtu change msg within 5 seconds,requestMtuTimerTask has been cancelled")
                        lock.unlock()
                        return
                    }
                    cancelled = true
                    cancel()
                    lock.unlock()
                } catch (exception: Throwable) {
                    if (lock.isLocked) {
                        lock.unlock()
                    }
                    return
                }
                printD("no mtu change message is received within 5 seconds, the command is executed discover service")
                discovery()
            }
        }

        // Runs on the main looper. Each message calls discoverServices and queues another after
        // 2000 ms, so discovery repeats until onServicesDiscovered or clear removes the queued
        // message; with bleGatt null the loop stops.
        private var discoverServiceHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                printD("discoverServiceHandler handleMsg")
                bleGatt?.let {
                    printD("discoverServiceHandler handleMsg real invoke gatt.discoverServices")
                    it.discoverServices()
                    sendEmptyMessageDelayed(MSG_DISCOVER_SERVICE, discoveryServiceDelayTime)
                }
            }
        }

        // Called from disconnectInner to stop the MTU timer and the discovery retries and to reset
        // per-connection flags. A new TimerTask is needed because the old one is cancelled, and
        // Timer.schedule rejects cancelled tasks.
        fun clear() {
            runCatching { requestMtuTimerTask.cancel() }
            discoverServiceHandler.removeCallbacksAndMessages(null)
            // The next connection starts afresh.
            requestMtuTimerTask = newRequestMtuTimerTask()
            preState = -1
            serviceDiscovered = false
        }

        // Starts the discovery loop; it is reached once per connection, either from the MTU reply
        // or from the MTU timeout.
        fun discovery() {
            discoverServiceHandler.sendEmptyMessage(MSG_DISCOVER_SERVICE)
        }

        /**
         * 5秒未收到MTU变更通知，设置执行服务发现
         */
        private fun startRequestMtuTimer() {
            // Timer.schedule throws on a task already scheduled or cancelled; runCatching swallows
            // that, leaving discovery to the MTU reply.
            runCatching {
                printD("startRequestMtuTimer")
                // The first run comes after 5000 ms; the 10000 ms period never takes effect
                // because run cancels the task on its first execution.
                Timer().schedule(requestMtuTimerTask, 5000L, 10000L)
            }
        }

        // On connect, MTU 255 is requested and the 5 s fallback timer is started; a disconnect
        // reports code 103 through updateResult.
        override fun onConnectionStateChange(
            gatt: BluetoothGatt?,
            status: Int,
            newState: Int,
        ) {
            super.onConnectionStateChange(gatt, status, newState)
            printD("onConnectionStateChange status => $status newState => $newState preState => $preState")
            // An error status before any successful connection triggers a fresh connect after 500
            // ms. preState is not updated, so this can repeat until the activation times out or is
            // stopped. Once connected, error statuses fall through to normal state handling.
            if (status != BluetoothGatt.GATT_SUCCESS && (preState != BluetoothProfile.STATE_CONNECTED)) {
                // GATT_ERROR特殊情况处理
                printD("delay ${delayTime}ms reconnect")
                scope.launch(Dispatchers.IO) {
                    delay(delayTime)
                    if (disconnect) return@launch
                    disconnectInner()
                    connectInner()
                }
                return
            }
            // Duplicate states are dropped, so each transition is reported once; for example,
            // STATE_CONNECTED arriving twice in a row requests the MTU only once.
            if (newState == preState) return
            preState = newState
            when (newState) {
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // 正常情况下，蓝牙配网成功下发配网操作后，自动断开蓝牙
                    updateMsg("Bluetooth disconnected.")
                    updateResult(103)
                }

                BluetoothProfile.STATE_CONNECTING -> {
                    updateMsg("Bluetooth connection in progress.") // 开始连接设备
                }

                BluetoothProfile.STATE_CONNECTED -> {
                    updateMsg("Bluetooth connection successful.") // 设备连接成功
                    // 连接成功申请MTU 
                    bleGatt?.requestMtu(255)
                    // If no MTU reply arrives within 5 s, this timer starts discovery instead.
                    startRequestMtuTimer()
                }

                BluetoothProfile.STATE_DISCONNECTING -> {
                    updateMsg("Bluetooth disconnection in progress.") // 将要断开设备
                }
            }
        }

        // Only the first callback per connection counts: serviceDiscovered, reset by clear, keeps
        // repeated discoverServices results from restarting the state machine. process() runs even
        // on a failed status.
        override fun onServicesDiscovered(
            gatt: BluetoothGatt?,
            status: Int,
        ) {
            super.onServicesDiscovered(gatt, status)
            printD("onServicesDiscovered status => $status serviceDiscovered => $serviceDiscovered")
            if (serviceDiscovered) return
            serviceDiscovered = true
            // Stops the 2 s discoverServices retry loop.
            discoverServiceHandler.removeCallbacksAndMessages(null)
            if (status == BluetoothGatt.GATT_SUCCESS) {
                updateMsg("Service discovery successful.")
            }
            process()
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
            status: Int,
        ) {
            super.onCharacteristicRead(gatt, characteristic, value, status)
            printD("onCharacteristicRead")
        }

        // Only successful writes advance the state. An operation write advances from whatever
        // currentState is, while SSID and password writes advance only when they are the current
        // step; after a failed write only the activation timeout ends the attempt.
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int,
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            printD("onCharacteristicWrite status => $status")

            characteristic?.let {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    when (it.uuid.toString()) {
                        OPERATION_UUID -> {
                            // Example: after the channel frame is written in PROCESS_CHANNEL, the
                            // next state is PROCESS_SSID. After the boarding command in
                            // PROCESS_WIFI_BOARDING, the next state is PROCESS_IGNORE and the
                            // machine waits for a notification.
                            stateMachineProcess()
                        }

                        SSID_UUID -> {
                            updateMsg("Sending WiFi SSID successful.")
                            if (currentState == PROCESS_SSID) {
                                stateMachineProcess()
                            }
                        }

                        PASSWORD_UUID -> {
                            updateMsg("Sending WiFi password successful.")
                            if (currentState == PROCESS_PASSWORD) {
                                stateMachineProcess()
                            }
                        }
                    }
                }
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) {
            super.onCharacteristicChanged(gatt, characteristic)
            printD("onCharacteristicChanged ${characteristic.uuid}")
            val uuid = characteristic.uuid.toString()
            val data: ByteArray? = characteristic.value
            // Fewer than 5 bytes cannot hold the header, so the notification is dropped.
            if (data == null || data.size < 5) {
                printE("payload error")
                return
            }
            var payload: ByteArray? = null
            // Frame layout: opcode (2 bytes), status (1 byte), payload length (2 bytes), payload
            val opcode: Int = data[0].toInt() or (data[1].toInt() shl 8)
            val status: Int = (data[2].toInt() and 0xFF)
            val len: Int = (data[3].toInt() and 0xFF) or ((data[4].toInt() and 0xFF) shl 8)
            // A length mismatch leaves payload null but still dispatches the opcode. Handlers that
            // ignore the payload, such as the TCP and UDP completions, still run, while
            // OP_STATION_START needs a non-empty payload.
            if (len != (data.size - 5)) {
                printE("payload error")
            } else {
                payload = ByteArray(len)
                System.arraycopy(data, 5, payload, 0, len)
            }

            // Notifications from any other characteristic are parsed but not acted on.
            if (uuid == NOTIFICATION_UUID) {
                notificationDataHandle(opcode, status, payload)
            }
        }

        // The descriptor write that enables notifications is the first step, and its completion
        // moves PROCESS_NOTIFICATION_ENABLE on to PROCESS_CHANNEL. The state check keeps a
        // descriptor write arriving at any other step from advancing it.
        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int,
        ) {
            super.onDescriptorWrite(gatt, descriptor, status)
            printD("onDescriptorWrite status => $status UUID => ${descriptor?.characteristic?.uuid}")
            if (descriptor?.characteristic?.uuid == uuid(NOTIFICATION_UUID)) {
                if (currentState == PROCESS_NOTIFICATION_ENABLE) {
                    stateMachineProcess()
                }
            }
        }

        // A failed MTU status is ignored, leaving the 5 s timer to start discovery. On success the
        // cancelled flag decides: if the timer already fired, this returns; otherwise it cancels
        // the timer and starts discovery itself.
        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            super.onMtuChanged(gatt, mtu, status)
            printD("onMtuChanged mtu => $mtu")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    lock.lock()
                    if (requestMtuTimerTask.cancelled) {
                        printD("receive mtu change msg time out,timer task has been cancelled")
                        lock.unlock()
                        return
                    }
                    requestMtuTimerTask.cancel()
                    requestMtuTimerTask.cancelled = true
                    lock.unlock()
                } catch (exception: Throwable) {
                    if (lock.isLocked) {
                        lock.unlock()
                    }
                    return
                }
                updateMsg("MTU change completed.")
                discovery()
            }
        }

        // Reacts to device replies by opcode. A station start moves on to CS2 configuration or to
        // TCP/UDP, a soft AP start moves to TCP/UDP, and a TCP, UDP or CS2 service start ends the
        // activation with code 0. The per-item CS2 acknowledgements only report progress, because
        // the CS2 chain advances on successful operation writes; the status byte is logged but not
        // checked.
        private fun notificationDataHandle(opcode: Int, status: Int, payload: ByteArray?) {
            printD("notificationDataHandle opcode: $opcode status: $status")
            when (opcode) {
                OP_UNKNOWN -> {}
                OP_STATION_START -> {
                    payload?.let { data ->
                        if (data.isNotEmpty()) {
                            val ip: String? = String(data, charset = Charsets.UTF_8)
                            printD(String.format("wifi boarding complete[%d]: %s", data.size, ip))
                            updateMsg("Board connected to WiFi successfully.")
                            // A station reply when wifiMode is not STATION is logged but not acted
                            // on.
                            if (options?.wifiMode == WifiMode.STATION) {
                                if (options?.transmission == Transmission.CS2) {
                                    // Next, jump to config CS2 and proceed with the subsequent steps: Send CS2 DID, API license, key, and initString.
                                    currentState = PROCESS_CS2_CONFIG_START
                                    stateMachineProcess()
                                } else {
                                    // With a transmission that is neither TCP nor UDP,
                                    // operationTcpOrUdp writes nothing.
                                    operationTcpOrUdp()
                                }
                            }
                        }
                    }
                }

                OP_SOFT_AP_START -> {
                    if (options?.wifiMode == WifiMode.SOFT_AP) {
                        updateMsg("Board soft AP created successfully.")
                        operationTcpOrUdp()
                    }
                }

                OP_SERVICE_UDP_START -> {
                    updateMsg("Board UDP service enabled, network configuration completed.")
                    // Code 0 makes updateResult send the BLE-disable command before reporting
                    // success.
                    updateResult(0)
                }

                OP_SERVICE_TCP_START -> {
                    updateMsg("Board TCP service enabled, network configuration completed.")
                    updateResult(0)
                }

                OP_SET_CS2_DID -> {
                    updateMsg("Sending CS2 DID successful.")
                }

                OP_SET_CS2_API_LICENSE -> {
                    updateMsg("Sending CS2 API license successful.")
                }

                OP_SET_CS2_KEY -> {
                    updateMsg("Sending CS2 key successful.")
                }

                OP_SET_CS2_INIT_STRING -> {
                    updateMsg("Sending CS2 initString successful.")
                }

                OP_SERVICE_P2P_CS2_START -> {
                    updateMsg("CS2 key configuration successful.")
                    updateMsg("Board network configuration completed.")
                    updateResult(0)
                }

                OP_SERVICE_P2P_BLE_DISABLE -> {}

                OP_SET_CHANNEL -> {

                }
            }
        }
    }

    /**
     * Must precede connect. Options are read as each step runs, so replacing them mid-activation
     * changes later steps.
     */
    fun setOptions(options: BkSmartBleActivateOptions) {
        printD("setOptions $options")
        this.options = options
    }

    /**
     * Reports code 100 without connecting when Checker finds Bluetooth LE unavailable. Otherwise
     * it clears the disconnect flag and arms the activation timeout before the first connectGatt.
     */
    fun connect(context: Context) {
        printD("connect options => ${options?.toString()}")
        if (Checker.isBleAvailable(context)) {
            this.context = context
            disconnect = false
            startTimeoutTimer()
            connectInner()
        } else {
            updateResult(100)
        }
    }

    /**
     * Sets the disconnect flag so delayed reconnects and state steps stop, cancels the activation
     * timeout and closes GATT. It reports no result itself; the timeout task calls it before
     * reporting 105.
     */
    fun disConnect() {
        printD("disConnect")
        disconnect = true
        runCatching { timeoutTask.cancel() }
        // 断开ble连接
        disconnectInner()
    }

    /**
     * Does nothing with null options. Example: activateTimeout 60000 fires the timeout once, after
     * 60 s.
     */
    private fun startTimeoutTimer() {
        printD("startTimeoutTimer")
        options?.let {
            val timeOut = it.activateTimeout
            // A TimerTask is scheduled only once, so each activation gets a new one.
            runCatching {
                // 定时轮询
                timeoutTask.cancel()
                timeoutTask = newTimeoutTask()
                Timer().schedule(timeoutTask, timeOut, 20000)
            }
        }
    }

    /**
     * 建立ble connection
     */
    internal fun connectInner() {
        printD("connectInner")
        // Needs both a device in options and the context from connect; if either is missing,
        // bleGatt keeps its previous value. autoConnect is false and the LE transport is forced,
        // and from API 26 the 1M PHY is also requested.
        options?.bluetoothDevice?.let {
            context?.let { ctx ->
                bleGatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    it.connectGatt(ctx, false, gattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK)
                } else {
                    it.connectGatt(ctx, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                }
            }
        }
    }

    /**
     * 断开蓝牙
     */
    internal fun disconnectInner() {
        // Reached from disConnect, the reconnect path and updateResult; with bleGatt null both
        // GATT calls are skipped. clear resets the callback's per-connection state for the next
        // connectInner.
        printD("disconnectInner")
        bleGatt?.disconnect()
        bleGatt?.close()
        gattCallback.clear()
    }

    /**
     * 流程开始
     */
    internal fun process(){
        printD("process ")
        // Called once per connection after service discovery; the step sequence restarts from
        // notification enabling whatever the prior state was.
        currentState = PROCESS_NOTIFICATION_ENABLE
        enableNotifyCharacteristic()
    }

    /**
     * send channel
     */
    private fun sendChannel() {
        printD("sendChannel => ${options?.channel}")
        options?.let {
            var channel = it.channel
            // Out-of-range channel falls back to 0
            if(channel < 0 || channel > 10000) { channel = 0 }
            // The channel goes out little-endian in two bytes. Example: 2412 is 0x096C and is sent
            // as 6C 09, while 20000 is outside 0..10000 and becomes 0.
            val data = ByteArray(2)
            data[0] = channel.toByte()
            data[1] = (channel shr 8).toByte()
            operationCharacteristicWrite(OP_SET_CHANNEL, data)
        }
    }

    /**
     * 发送SSID
     */
    private fun sendSSID() {
        // Writes the SSID as the characteristic's string value to its own characteristic, not
        // inside an operation frame. With a null ssid or bleGatt nothing is written, no write
        // callback follows, and only the activation timeout ends the attempt.
        printD("sendSSID => ${options?.ssid}")
        options?.let {
            it.ssid?.let { ssid ->
                val gatt = bleGatt ?: return
                val characteristic =
                    gatt.getService(uuid(SERVICE_UUID)).getCharacteristic(uuid(SSID_UUID))
                characteristic.setValue(ssid)
                val ret = gatt.writeCharacteristic(characteristic)
                printD("sendSSID ret => $ret")
            }
        }
    }

    /**
     * 发送密码
     */
    private fun sendPassword() {
        // The password is logged as *** when present. Its write callback advances to the boarding
        // command.
        printD("sendPassword => ${options?.pwd?.let { "***" }}")
        val pwd = options?.pwd
        val gatt = bleGatt ?: return
        val characteristic = gatt.getService(uuid(SERVICE_UUID)).getCharacteristic(uuid(PASSWORD_UUID))
        characteristic.setValue(pwd)
        val ret = gatt.writeCharacteristic(characteristic)
        printD("sendPassword ret => $ret")
    }

    /**
     * 使能配网完成通知
     */
    private fun enableNotifyCharacteristic() {
        printD("enableNotifyCharacteristic")
        // Returns without writing if the service or characteristic is absent.
        // setCharacteristicNotification only enables local delivery; the descriptor write tells
        // the device to send, and its callback advances the state.
        val gatt = bleGatt ?: return
        val characteristic = gatt.getService(uuid(SERVICE_UUID))?.getCharacteristic(uuid(NOTIFICATION_UUID)) ?: return
        gatt.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(uuid(DESCRIPTOR_UUID))
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        val ret = gatt.writeDescriptor(descriptor)
        printD("enableNotifyCharacteristic ret => $ret")
    }

    /**
     * 操作开始配网，根据模式不通区分station/ap
     */
    private fun operationWifiBoarding() {
        // Any mode other than STATION sends the soft AP command.
        if (options?.wifiMode == WifiMode.STATION) {
            printD("operationWifiBoarding station")
            operationCharacteristicWrite(OP_STATION_START, null)
        } else {
            printD("operationWifiBoarding soft ap")
            operationCharacteristicWrite(OP_SOFT_AP_START, null)
        }
    }

    /**
     * Entry point to TCP or UDP service
     */
    internal fun operationTcpOrUdp() {
        // Sent after the board reports a station or soft AP start; the device's TCP or UDP start
        // notification then completes the activation.
        when (options?.transmission) {
            Transmission.TCP -> {
                printD("operationTcp")
                operationCharacteristicWrite(OP_SERVICE_TCP_START, null)
            }

            Transmission.UDP -> {
                printD("operationUdp")
                operationCharacteristicWrite(OP_SERVICE_UDP_START, null)
            }

            else -> {}
        }
    }

    /**
     * 设置CS2 DID
     */
    private fun setCs2DidCharacteristic() {
        // Each CS2 setter writes its string as UTF-8 inside an operation frame. A null value
        // writes nothing, so no write callback arrives and the chain stops until the timeout.
        printD("setCs2DidCharacteristic => ${options?.cs2Key?.did}")
        options?.cs2Key?.did?.let {
            val data: ByteArray = it.toByteArray(Charsets.UTF_8)
            operationCharacteristicWrite(OP_SET_CS2_DID, data)
        }
    }

    /**
     * 设置CS2 API license
     */
    private fun setCs2ApiLicenseCharacteristic() {
        // The licence and key are logged as *** when present.
        printD("setCs2ApiLicenseCharacteristic => ${options?.cs2Key?.apiLicense?.let { "***" }}")
        options?.cs2Key?.apiLicense?.let {
            val data: ByteArray = it.toByteArray(Charsets.UTF_8)
            operationCharacteristicWrite(OP_SET_CS2_API_LICENSE, data)
        }
    }

    /**
     * 设置CS2 KEY
     */
    private fun setCs2KeyCharacteristic() {
        printD("setCs2KeyCharacteristic => ${options?.cs2Key?.key?.let { "***" }}")
        options?.cs2Key?.key?.let {
            val data: ByteArray = it.toByteArray(Charsets.UTF_8)
            operationCharacteristicWrite(OP_SET_CS2_KEY, data)
        }
    }

    /**
     * 设置CS2 initString
     */
    private fun setCs2InitStringCharacteristic() {
        printD("setCs2InitStringCharacteristic => ${options?.cs2Key?.initString}")
        options?.cs2Key?.initString?.let {
            val data: ByteArray = it.toByteArray(Charsets.UTF_8)
            operationCharacteristicWrite(OP_SET_CS2_INIT_STRING, data)
        }
    }

    /**
     * 启动CS2连接
     */
    private fun serviceCs2Start() {
        printD("serviceCs2Start")
        // Last CS2 step; the board's P2P start notification reports completion with code 0.
        operationCharacteristicWrite(OP_SERVICE_P2P_CS2_START, null)
    }

    /**
     * 禁用Ble广播，"蓝牙配网"完成，需要调用禁用广播的指令
     */
    private fun disableBle() {
        printD("disable BLE")
        // Sent by updateResult on success; operationCharacteristicWrite closes GATT right after
        // issuing this write.
        operationCharacteristicWrite(OP_SERVICE_P2P_BLE_DISABLE, null)
    }

    /**
     * Builds a frame of a 2-byte opcode, a 2-byte payload length and the payload, all
     * little-endian, and writes it to the operation characteristic 100 ms later on an IO
     * coroutine, so the call returns before the write. Example: OP_SET_CS2_DID with "abc" gives 05
     * 00 03 00 61 62 63, and OP_STATION_START without payload gives 01 00 00 00. Unlike
     * notifications, the frame has no status byte.
     */
    private fun operationCharacteristicWrite(
        opCode: Int,
        payload: ByteArray?,
    ) {
        printD("operationCharacteristicWrite opCode => $opCode")
        scope.launch(Dispatchers.IO) {
            delay(100)
            bleGatt?.let { gatt ->
                gatt.getService(uuid(SERVICE_UUID))?.let {
                    val characteristic = it.getCharacteristic(uuid(OPERATION_UUID))
                    // 结构体赋值
                    val len = payload?.size ?: 0
                    val frame = ByteArray(4 + len)
                    frame[0] = (opCode and 0xFF).toByte()
                    frame[1] = (opCode shr 8).toByte()
                    if (len > 0) {
                        frame[2] = (len and 0xFF).toByte()
                        frame[3] = (len shr 8).toByte()
                        System.arraycopy(payload ?: arrayOf<Byte>(), 0, frame, 4, len)
                    } else {
                        frame[2] = 0x00
                        frame[3] = 0x00
                    }
                    characteristic.value = frame
                    val ret = gatt.writeCharacteristic(characteristic)
                    // When writeCharacteristic returns false, code 104 is reported through
                    // updateResult. The BLE-disable command is the exception: it disconnects
                    // whatever the result.
                    if (opCode == OP_SERVICE_P2P_BLE_DISABLE) {
                        // 禁用蓝牙
                        disconnectInner()
                    } else {
                        if (!ret) {
                            updateMsg("配网失败")
                            updateResult(104)
                        }
                    }

                    printD("operationCharacteristicWrite opCode => $opCode ret => $ret")
                }
            }
        }
    }

    /**
     * Gatt状态机处理
     */
    internal fun stateMachineProcess() {
        // Advances one step by reading the next state from the table and running it. On reaching
        // PROCESS_IGNORE it records that state and stops; the machine restarts only when a
        // notification sets currentState, as the station start does for CS2.
        val oldState = currentState
        val newState = getNextState()
        printD("Process change state: ${getStatusString(oldState)}[$oldState] -> ${getStatusString(newState)}[$newState]")

        // 内部自动更新currentState
        if (newState == PROCESS_IGNORE) {
            printD("statusMachineProcess ignore exit")
            currentState = PROCESS_IGNORE
            return
        }
        // 进入下一个状态
        stateMachineProcess(newState)
    }

    /**
     * Records newState as current and runs its step. With disconnect set, currentState is left
     * unchanged. A state without a step, such as PROCESS_NOTIFICATION_ENABLE or
     * PROCESS_CS2_CONFIG_START, becomes PROCESS_IGNORE.
     */
    private fun stateMachineProcess(newState: Int) {
        // 退出蓝牙配网
        if (disconnect) {
            printD("stateMachineProcess but disconnect")
            return
        }
        if (newState == PROCESS_IGNORE) {
            printD("stateMachineProcess ignore exit")
            return
        }
        printD("Process: $newState")
        currentState = newState
        when (newState) {
            PROCESS_CHANNEL -> sendChannel()
            PROCESS_SSID -> sendSSID()
            PROCESS_PASSWORD -> sendPassword()
            PROCESS_WIFI_BOARDING -> operationWifiBoarding()
            PROCESS_CS2_DID -> setCs2DidCharacteristic()
            PROCESS_CS2_API_LICENSE -> setCs2ApiLicenseCharacteristic()
            PROCESS_CS2_KEY -> setCs2KeyCharacteristic()
            PROCESS_CS2_INIT_STRING -> setCs2InitStringCharacteristic()
            PROCESS_P2P_CS2_START -> serviceCs2Start()
            else -> {
                currentState = PROCESS_IGNORE
            }
        }
    }

    /**
     * Precondition: currentState is PROCESS_IGNORE or a row index from 0 to 11, since any other
     * value would index outside wifiBoardingStatus. Example: PROCESS_PASSWORD (3) yields
     * PROCESS_WIFI_BOARDING (4).
     */
    private fun getNextState(): Int {
        val curState = currentState
        if (curState == PROCESS_IGNORE) {
            return curState
        }
        return wifiBoardingStatus[curState][NEXT_STATUS_INDEX]
    }

    /**
     * Used only for log messages.
     */
    private fun getStatusString(state: Int): String {
        when (state) {
            PROCESS_WIFI_BOARDING -> return "WifiConfig"
            PROCESS_CHANNEL -> return "channel"
            PROCESS_SSID -> return "ssid"
            PROCESS_PASSWORD -> return "password"
            PROCESS_NOTIFICATION_ENABLE -> return "notificationEnable"
            PROCESS_CS2_CONFIG_START -> return "PROCESS_CS2_CONFIG_START"
            PROCESS_CS2_DID -> return "Cs2Did"
            PROCESS_CS2_API_LICENSE -> return "Cs2ApiLicense"
            PROCESS_CS2_KEY -> return "Cs2Key"
            PROCESS_CS2_INIT_STRING -> return "Cs2InitString"
            PROCESS_P2P_CS2_START -> return "Cs2Start"
            PROCESS_IGNORE -> return "ignore"
            else -> return "unknown"
        }
    }

    internal fun uuid(value: String): UUID = UUID.fromString(value)

    internal fun printD(msg: String) = BKSmartLog.d("BleDeviceActivate", msg)

    internal fun printE(msg: String) = BKSmartLog.e("BleDeviceActivate", msg)

    /**
     * Forwards progress text to the callback; without options or a callback, only the log line
     * remains.
     */
    internal fun updateMsg(info: String) {
        printD("updateMsg info $info")
        options?.onBleActivateCallback?.onProgressMsg(info)
    }

    /**
     * Ends an activation. Success sends the BLE-disable command, which disconnects after writing,
     * and any other code disconnects at once. Either way the timeout is cancelled and the code is
     * passed to onResult.
     */
    internal fun updateResult(code: Int) {
        // 成功状态，禁用蓝牙
        if (code == 0) {
            disableBle()
        } else {
            disconnectInner()
        }
        runCatching { timeoutTask.cancel() }
        options?.onBleActivateCallback?.onResult(code)

    }
}
