/*
 * Tests BKSmartBleDelegate scanning and board activation under Robolectric, with
 * BlePeripheralStandIn objects powered on as the boards. The @Before method sets the host state
 * that every test relies on. Callbacks append to CopyOnWriteArrayLists. The test thread then polls
 * those lists with waitFor or runFor, which idle the main looper between short sleeps so that
 * posted work and wall-clock timeouts both move on. runActivation and options build each
 * activation from one base configuration, which the test's lambda then adjusts.
 */
package com.telrolin.iot.smartsdk

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import com.telrolin.iot.smartsdk.callback.OnBleActivateCallback
import com.telrolin.iot.smartsdk.callback.OnBleScanCallback
import com.telrolin.iot.smartsdk.delegate.BKSmartBleDelegate
import com.telrolin.iot.smartsdk.device.BlePeripheralStandIn
import com.telrolin.iot.smartsdk.options.BkSmartBleActivateOptions
import com.telrolin.iot.smartsdk.options.BkSmartBleScanOptions
import com.telrolin.iot.smartsdk.options.Cs2Key
import com.telrolin.iot.smartsdk.options.Transmission
import com.telrolin.iot.smartsdk.options.WifiMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class BleTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * The five progress messages that begin every successful activation, in this order; each
     * activation assertion appends its mode-specific tail, so any reordering of these steps fails
     * every test.
     */
    private val connected = listOf(
        "Bluetooth connection successful.", "MTU change completed.", "Service discovery successful.",
        "Sending WiFi SSID successful.", "Sending WiFi password successful."
    )

    // The host's part: Bluetooth on, a location provider on, the permissions granted.
    @Before
    fun host() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(context.getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The grant goes on the application shadow, so checks for these four permissions from this
        // context see them as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    @Test
    fun scan() {
        val found = CopyOnWriteArrayList<Pair<BluetoothDevice, Int>>()
        val errors = CopyOnWriteArrayList<Int>()
        val callback = object : OnBleScanCallback {
            override fun onScanResult(device: BluetoothDevice, rssi: Int) { found.add(device to rssi) }
            override fun onError(code: Int) { errors.add(code) }
        }
        // Each call makes a fresh delegate with a 300 ms scan timeout but the same callback, so
        // found and errors accumulate across every scanner in this test.
        fun scanner() = BKSmartBleDelegate().apply {
            setScanOptions(BkSmartBleScanOptions.Builder().setScanTimeout(300).setOnBleScanCallback(callback).build())
        }

        // No board advertising yet: the scan times out, though another maker's device shows up.
        val first = scanner()
        first.startScan(context)
        // This device stays powered on for the rest of the test, yet found at 77 holds only the
        // board, so a device with this companyId is never reported.
        BlePeripheralStandIn("4C:00:00:00:00:02", companyId = 0x004C, rssi = -70).powerOn(context)
        waitFor { errors.isNotEmpty() }
        // Exactly one error: the other device did not end the scan early or add an error of its
        // own.
        assertEquals(listOf(Code.BLE_SCAN_TIME_OUT), errors)
        // The same scanner started again times out again.
        first.startScan(context)
        // This second timeout on the reused delegate is checked only in the full list at 82.
        waitFor { errors.size == 2 }

        val board = BlePeripheralStandIn("F0:05:00:00:00:01").apply { powerOn(context) }
        // The assertion follows with no waitFor, so the board's result must already be in found by
        // the time startScan and stopScan return.
        scanner().apply { startScan(context); stopScan(context) }
        assertEquals(listOf(board.device to board.rssi), found)

        // Bluetooth off.
        shadowOf(adapter).setEnabled(false)
        scanner().startScan(context)
        // It is checked without waiting, so with the adapter off startScan reports
        // BLE_NOT_AVAILABLE before it returns, after the two earlier timeouts.
        assertEquals(listOf(Code.BLE_SCAN_TIME_OUT, Code.BLE_SCAN_TIME_OUT, Code.BLE_NOT_AVAILABLE), errors)
    }

    @Test
    fun activate() {
        // One delegate activates two boards in turn.
        val ble = BKSmartBleDelegate()
        var board = board()
        // The same ble is reused for the CS2 run at 98; setActivateOptions replaces this run's
        // options before the next activate.
        var run = runActivation(board, ble) { setChannel(6).setTransmission(Transmission.TCP) }
        assertEquals(listOf(Code.SUCCESS), run.results)
        assertEquals(connected + listOf(
            "Board connected to WiFi successfully.", "Board TCP service enabled, network configuration completed."
        ), run.messages)
        // The board stores what it was sent: the channel set here, plus the ssid and password that
        // options always supplies.
        assertEquals(listOf(6, "home", "secret"), listOf(board.channel, board.ssid, board.password))

        board = board()
        run = runActivation(board, ble) { setCs2Key(Cs2Key("licence", "DID-0001", "init", "key")) }
        assertEquals(listOf(Code.SUCCESS), run.results)
        assertEquals(connected + listOf(
            "Board connected to WiFi successfully.", "Sending CS2 DID successful.", "Sending CS2 API license successful.",
            "Sending CS2 key successful.", "Sending CS2 initString successful.", "CS2 key configuration successful.",
            "Board network configuration completed."
        ), run.messages)
        // The board fields match the Cs2Key arguments by role, not by position: the constructor
        // takes licence, DID, initString, key, but the messages are sent DID, licence, key,
        // initString.
        assertEquals(listOf("DID-0001", "licence", "key", "init"), listOf(board.did, board.apiLicense, board.key, board.initString))

        board = board()
        // No delegate is passed, so the default argument creates a fresh BKSmartBleDelegate for
        // this run.
        run = runActivation(board) { setWifiMode(WifiMode.SOFT_AP).setTransmission(Transmission.UDP) }
        assertEquals(listOf(Code.SUCCESS), run.results)
        assertEquals(connected + listOf(
            "Board soft AP created successfully.", "Board UDP service enabled, network configuration completed."
        ), run.messages)

        board = board().apply { answering = false }
        val start = System.currentTimeMillis()
        run = runActivation(board) { setTransmission(Transmission.TCP).setActivateTimeout(1000) }
        assertEquals(listOf(Code.BLE_ACTIVATE_TIME_OUT), run.results)
        // The elapsed time is measured on the wall clock, which runFor and waitFor let advance, so
        // the timeout cannot have been reported before its full 1000 ms.
        assertTrue(System.currentTimeMillis() - start >= 1000)

        // A board the stack fails to connect to (GATT_ERROR 133): the retries end with the timeout.
        board = board()
        // Every connect attempt on this device reports status 133 with STATE_DISCONNECTED straight
        // back through the GATT callback.
        shadowOf(board.device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
        }
        run = runActivation(board) { setTransmission(Transmission.TCP).setActivateTimeout(1000) }
        assertEquals(listOf(Code.BLE_ACTIVATE_TIME_OUT), run.results)
        val tries = shadowOf(board.device).bluetoothGatts.size
        runFor(1000)
        // The number of GATT objects stays the same through one more second of looping, so no
        // connect attempt is made after the timeout result.
        assertEquals(tries, shadowOf(board.device).bluetoothGatts.size)
    }

    @Test
    fun activationRules() {
        // SOFT_AP with CS2 is refused, CS2 being the default transmission.
        val builder = BkSmartBleActivateOptions.Builder().setBluetoothDevice(adapter.getRemoteDevice("F0:05:00:00:00:09"))
            .setSsid("home")
        // No transmission is set on the builder, so build() refuses SOFT_AP with an
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { builder.setWifiMode(WifiMode.SOFT_AP).build() }

        // The chain runs in its order and waits for the board's answer; notifications whose length
        // does not match their bytes are dropped.
        val board = board().apply { answering = false }
        val run = Activation()
        val ble = BKSmartBleDelegate()
        ble.setActivateOptions(options(board, run) { setCs2Key(Cs2Key("licence", "DID-0001", "init", "key")) })
        ble.activate(context)
        // With answering off, the board records these two operations and the chain then waits for
        // it.
        waitFor { board.operations == listOf(0x0B, 0x01) }
        board.notify(byteArrayOf(0x01, 0x00, 0x00, 0x09))
        // These two notifications differ from the one accepted at 153 only in the fourth byte or
        // in lacking the trailing bytes; the checks at 150 and 151 show both were dropped.
        board.notify(byteArrayOf(0x01, 0x00, 0x00, 0x08, 0x00) + "127.0.0.2".toByteArray())
        runFor(500)
        assertEquals(connected, run.messages)
        assertEquals(listOf(0x0B, 0x01), board.operations)

        board.notify(byteArrayOf(0x01, 0x00, 0x00, 0x09, 0x00) + "127.0.0.2".toByteArray())
        waitFor { board.operations.size == 7 }
        // After the accepted notification, the chain carries on with five more operations in this
        // fixed order.
        assertEquals(listOf(0x0B, 0x01, 0x05, 0x06, 0x07, 0x08, 0x09), board.operations)
        // The activation is still running at this point, so it is stopped explicitly.
        ble.stopActivate(context)
    }

    /**
     * A new board on the same address each time, already powered on.
     */
    private fun board() = BlePeripheralStandIn("F0:05:00:00:00:01").apply { powerOn(context) }

    private class Activation : OnBleActivateCallback {
        val messages = CopyOnWriteArrayList<String>()
        val results = CopyOnWriteArrayList<Int>()
        override fun onResult(code: Int) { results.add(code) }
        override fun onProgressMsg(msg: String) { messages.add(msg) }
    }

    /**
     * The set lambda is applied after the base settings, so it can override them; device, ssid
     * "home", pwd "secret" and callback are always present.
     */
    private fun options(
        board: BlePeripheralStandIn, callback: Activation, set: BkSmartBleActivateOptions.Builder.() -> Unit
    ) = BkSmartBleActivateOptions.Builder().setBluetoothDevice(board.device).setSsid("home").setPwd("secret")
        .setOnBleActivateCallback(callback).apply(set).build()

    // Runs one activation to its result; after success, until the board was told to stop advertising
    // and a little longer, so a late callback would show.
    private fun runActivation(
        board: BlePeripheralStandIn, ble: BKSmartBleDelegate = BKSmartBleDelegate(),
        set: BkSmartBleActivateOptions.Builder.() -> Unit
    ): Activation {
        val run = Activation()
        ble.apply { setActivateOptions(options(board, run, set)); activate(context) }
        waitFor { run.results.isNotEmpty() }
        // Only a successful run waits for the board's last recorded operation to be 0x0A; a failed
        // run goes straight to the 200 ms tail.
        if (run.results[0] == Code.SUCCESS) waitFor { board.operations.lastOrNull() == 0x0A }
        runFor(200)
        return run
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Gives up after 10 s with an IllegalStateException("timed out") instead of hanging
            // the test.
            check(System.currentTimeMillis() < end) { "timed out" }
            loop()
        }
    }

    private fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) loop()
    }

    // The host runs the main looper.
    private fun loop() {
        // idle() runs every task due on the main looper, and the sleep lets other threads run and
        // the wall clock move on between passes.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
