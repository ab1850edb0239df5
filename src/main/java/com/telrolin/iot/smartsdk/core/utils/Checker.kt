/*
 * Reports whether BLE work can go ahead by requiring three conditions in turn: the Bluetooth
 * adapter exists and is on, a GPS or network location provider is enabled, and four Bluetooth and
 * location permissions are granted. Only the public check is exposed, and every missing permission
 * is logged before false is returned.
 */
package com.telrolin.iot.smartsdk.core.utils

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import com.telrolin.iot.smartsdk.core.log.BKSmartLog

object Checker {
    fun isBleAvailable(context: Context):  Boolean{
        // The && chain stops at the first false, so with Bluetooth off neither location nor
        // permissions are queried.
        return checkBle(context) && checkLocation(context) && checkPermission(context)
    }

    private fun checkBle(context: Context): Boolean {
        // A null service or failed cast returns false instead of throwing, and so does a null
        // adapter.
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return false
        val adapter = manager.adapter ?: return false
        return adapter.isEnabled
    }

    private fun checkLocation(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val isGpsEnabled = manager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
        val isNetworkEnabled =
            manager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ?: false
        // Either provider is enough; a missing LocationManager makes both flags false.
        return isGpsEnabled || isNetworkEnabled
    }

    private fun checkPermission(context: Context): Boolean {
        val missedPermission = mutableListOf<String>()
        arrayOf(
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ).forEach {
            // The loop keeps going after the first miss, so each missing permission gets its own
            // log line.
            if (ActivityCompat.checkSelfPermission(context, it) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                printD("miss permission $it")
                missedPermission.add(it)
            }
        }
        return missedPermission.isEmpty()
    }

    private fun printD(msg: String) {
        BKSmartLog.d("Checker", msg)
    }
}
