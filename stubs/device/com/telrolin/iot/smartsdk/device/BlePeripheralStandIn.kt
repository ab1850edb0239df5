/*
 * Stand-in for the camera board's Bluetooth side (its BLE peripheral), on Robolectric's shadow
 * Bluetooth; no radio. It advertises its manufacturer data through
 * ShadowBluetoothLeScanner.addScanResult. When the SDK calls connectGatt on its device it connects,
 * serves the FA00 service (EA01 notify with its 2902 descriptor, EA02 operation, EA05 SSID, EA06
 * password), reads each frame the SDK writes, keeps what it was given, and answers each operation
 * with a notification on EA01. Callbacks reach the SDK asynchronously, on the stand-in's own
 * thread, as the Android Bluetooth stack delivers them; none after the SDK closes its GATT client.
 */
package com.telrolin.iot.smartsdk.device

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class BlePeripheralStandIn(
    val address: String,
    private val name: String = "doorbell",
    private val companyId: Int = 1520,
    val rssi: Int = -48,
    /** The IP text the board reports once it has joined the Wi-Fi network. */
    private val ip: String = "127.0.0.2",
) {
    companion object {
        private const val OP_STATION_START = 0x0001
        private const val OP_SET_CS2_DID = 0x0005
        private const val OP_SET_CS2_API_LICENSE = 0x0006
        private const val OP_SET_CS2_KEY = 0x0007
        private const val OP_SET_CS2_INIT_STRING = 0x0008
        private const val OP_SET_CHANNEL = 0x000B

        private val SERVICE = uuid16(0xFA00)
        private val NOTIFICATION = uuid16(0xEA01)
        private val OPERATION = uuid16(0xEA02)
        private val SSID = uuid16(0xEA05)
        private val PASSWORD = uuid16(0xEA06)
        private val CCCD = uuid16(0x2902)

        /** Time the stack takes to hand a callback on, and the board to answer an operation. */
        private const val LINK_MS = 5L
        private const val ANSWER_MS = 20L

        private fun uuid16(value: Int) =
            UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", value))
    }

    /** What the board was given. */
    @Volatile var channel: Int? = null
    @Volatile var ssid: String? = null
    @Volatile var password: String? = null
    @Volatile var did: String? = null
    @Volatile var apiLicense: String? = null
    @Volatile var key: String? = null
    @Volatile var initString: String? = null

    /** Opcodes of the operation frames received, in order. */
    val operations = CopyOnWriteArrayList<Int>()

    /** false: a board that takes the writes but never answers them. */
    @Volatile var answering = true

    lateinit var device: BluetoothDevice
        private set

    private val radio = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "ble-peripheral-$address").apply { isDaemon = true }
    }

    @Volatile private var link: Link? = null

    /** Switches the board on: it becomes a remote device and advertises. */
    fun powerOn(context: Context) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> connect(gatt) }
        adapter.bluetoothLeScanner?.let {
            val record = ScanRecord.parseFromBytes(advertisement())
            // Every result carries the fixed rssi given to the constructor, where a real radio
            // measures each advertisement it receives.
            val result = ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos())
            shadowOf(it).addScanResult(result)
            // A scan already running sees it too, a little later, as the stack reports it.
            for (scan in shadowOf(it).scanCallbacks) {
                // Each scan already running is told of the board just once; a real scan with
                // CALLBACK_TYPE_ALL_MATCHES is told of every advertisement it receives, again and
                // again while the board advertises.
                radio.schedule({ scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }, ANSWER_MS, TimeUnit.MILLISECONDS)
            }
        }
    }

    /** Sends a raw notification frame on EA01 over the current connection. */
    fun notify(frame: ByteArray) {
        link?.notify(frame, ANSWER_MS)
    }

    // Flags, complete local name, manufacturer specific data (company id, low byte first).
    private fun advertisement(): ByteArray {
        val text = name.toByteArray()
        val data = byteArrayOf(0x01, 0x02)
        return byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf((text.size + 1).toByte(), 0x09) + text +
            byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), companyId.toByte(), (companyId shr 8).toByte()) + data
    }

    private fun connect(gatt: BluetoothGatt) {
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val notification = BluetoothGattCharacteristic(
            NOTIFICATION, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ
        )
        notification.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(notification)
        for (uuid in listOf(OPERATION, SSID, PASSWORD)) {
            service.addCharacteristic(BluetoothGattCharacteristic(
                uuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE
            ))
        }
        val shadow = shadowOf(gatt)
        val client = Link(gatt, shadow.gattCallback, notification)
        link = client
        shadow.gattCallback = client
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notification)
        radio.schedule({ if (!shadow.isClosed) shadow.notifyConnection(address) }, ANSWER_MS, TimeUnit.MILLISECONDS)
    }

    /** Reads a frame the SDK wrote; returns the notification that answers it, if any. */
    private fun receive(uuid: UUID, bytes: ByteArray): ByteArray? {
        when (uuid) {
            SSID -> ssid = String(bytes)
            PASSWORD -> password = String(bytes)
            OPERATION -> {
                val opcode = u16(bytes, 0)
                val payload = bytes.copyOfRange(4, 4 + u16(bytes, 2))
                val text = String(payload, Charsets.UTF_8)
                operations.add(opcode)
                when (opcode) {
                    OP_SET_CHANNEL -> channel = u16(payload, 0)
                    OP_SET_CS2_DID -> did = text
                    OP_SET_CS2_API_LICENSE -> apiLicense = text
                    OP_SET_CS2_KEY -> key = text
                    OP_SET_CS2_INIT_STRING -> initString = text
                }
                val answer = if (opcode == OP_STATION_START) ip.toByteArray() else ByteArray(0)
                // opcode, status 0 (ok), length, payload: all little-endian
                return byteArrayOf(
                    opcode.toByte(), (opcode shr 8).toByte(), 0,
                    answer.size.toByte(), (answer.size shr 8).toByte()
                ) + answer
            }
        }
        return null
    }

    private fun u16(bytes: ByteArray, at: Int) = (bytes[at].toInt() and 0xFF) or ((bytes[at + 1].toInt() and 0xFF) shl 8)

    /**
     * One GATT connection. Robolectric's ShadowBluetoothGatt calls this in place of the SDK's
     * callback, at once and on the caller's thread; it passes each call on later, on the radio
     * thread, unless the client was closed by then.
     */
    private inner class Link(
        private val gatt: BluetoothGatt,
        private val app: BluetoothGattCallback,
        private val notification: BluetoothGattCharacteristic,
    ) : BluetoothGattCallback() {
        // Link overrides only the connection, MTU, service discovery, descriptor write and
        // characteristic write callbacks; any other callback the shadow raises, such as a
        // characteristic read, falls into BluetoothGattCallback's empty default and never reaches
        // the SDK, unlike on a real connection.
        private val shadow = shadowOf(gatt)
        @Volatile private var notifying = false

        private fun deliver(delayMs: Long, call: () -> Unit) {
            radio.schedule({
                if (!shadow.isClosed) {
                    runCatching(call).onFailure { it.printStackTrace() }
                }
            }, delayMs, TimeUnit.MILLISECONDS)
        }

        fun notify(frame: ByteArray, delayMs: Long) = deliver(delayMs) {
            if (notifying) {
                notification.value = frame
                app.onCharacteristicChanged(gatt, notification, frame)
            }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            deliver(LINK_MS) { app.onConnectionStateChange(gatt, status, newState) }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) =
            deliver(LINK_MS) { app.onMtuChanged(gatt, mtu, status) }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
            deliver(LINK_MS) { app.onServicesDiscovered(gatt, status) }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (descriptor.uuid == CCCD) {
                notifying = descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }
            deliver(LINK_MS) { app.onDescriptorWrite(gatt, descriptor, status) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val answer = receive(characteristic.uuid, characteristic.value.copyOf())
            deliver(LINK_MS) { app.onCharacteristicWrite(gatt, characteristic, status) }
            if (answer != null && answering) {
                notify(answer, ANSWER_MS)
            }
        }
    }
}
