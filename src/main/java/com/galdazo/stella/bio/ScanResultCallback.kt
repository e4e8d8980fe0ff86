/*
 * Connects the sensor to a scan result that advertises the heart-rate service while the sensor is
 * idle, stopping this scan first.
 */
package com.galdazo.stella.bio

import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log

class ScanResultCallback(private val sensor: HeartRateSensor) : ScanCallback() {
	@SuppressLint("NewApi")
	override fun onScanResult(callbackType: Int, result: ScanResult?) {
		if (result?.scanRecord?.serviceUuids?.map { it.uuid }?.contains(sensor.heartRateServiceUuid) == true && sensor.state == State.DISCONNECTED) {
			Log.i(sensor.tag, "Found device. Connecting")
			// Inside run the sensor is the receiver, so this@ScanResultCallback is needed to pass
			// this callback, not the sensor, to stopScan.
			sensor.run {
				bluetoothAdapter?.bluetoothLeScanner?.stopScan(this@ScanResultCallback)
				connectTo(result.device)
			}
		}
	}
}
