/*
 * Finds a Bluetooth LE heart-rate device, connects over GATT, turns on measurement notifications
 * and passes each parsed value to callback.onValue. start tries LE devices the system already has
 * connected, requests a GATT profile proxy whose listener may connect one, and otherwise scans.
 * These paths all lead to connectTo, which acts only while state is DISCONNECTED, so the first
 * path to reach it wins. If a device lacks the service, characteristic or descriptor, connectNext
 * drops it and tries the next queued device or scans again. stop cancels everything and returns to
 * idle.
 */
package com.galdazo.stella.bio

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.annotation.RequiresApi
import android.util.Log
import android.widget.Toast

import com.crashlytics.android.Crashlytics

import java.util.LinkedList
import java.util.UUID

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class HeartRateSensor(val context: Context, val callback: SensorCallback<Int>) {

	internal val tag: String = javaClass.simpleName

	private val bluetoothManager: BluetoothManager by lazy { context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager }
	/**
	 * Null when the device has no Bluetooth adapter; every use in this class is null-safe.
	 */
	internal val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

	/**
	 * Candidate devices found by start; the head is the one currently being tried.
	 */
	private val deviceList: LinkedList<BluetoothDevice> = LinkedList()

	private var gatt: BluetoothGatt? = null

	/**
	 * Scan and GATT callbacks may arrive off the main thread, so toasts and follow-up GATT calls
	 * are posted here.
	 */
	private val mainHandler = Handler(Looper.getMainLooper())

	private var profileProxy: BluetoothProfile? = null

	/**
	 * Watchdog: posted 10 s after notifications are enabled and re-posted on every measurement, so
	 * its toast shows only after 10 s without data.
	 */
	private val noDataCallback = object : Runnable {
		override fun run() {
			Toast.makeText(context.applicationContext, "Connected but no data received in 10s", Toast.LENGTH_LONG).show()
		}
	}

	/**
	 * Shared by the scan, profile and GATT callbacks; it gates connectTo and decides whether a
	 * disconnect is reported.
	 */
	internal var state: State = State.DISCONNECTED

	internal val heartRateServiceUuid = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
	private val heartRateMeasurementUuid = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
	private val clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

	@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
	private val scanCallback = object : ScanCallback() {

		@SuppressLint("NewApi")
		override fun onScanResult(callbackType: Int, result: ScanResult?) {
			// A result without a scan record or service list yields null, which fails the == true
			// test.
			if (result?.scanRecord?.serviceUuids?.map { it.uuid }?.contains(heartRateServiceUuid) == true && state == State.DISCONNECTED) {
				Log.i(tag, "Found device. Connecting")
				// Scanning stops on the first match so later results cannot start more attempts.
				bluetoothAdapter?.bluetoothLeScanner?.stopScan(this)
				val deviceName = result.scanRecord?.deviceName ?: "unknown"
				mainHandler.post(object : Runnable {
					override fun run() {
						Toast.makeText(context, "Connecting to " + deviceName, Toast.LENGTH_LONG).show()
					}
				})
				connectTo(result.device)
			}
		}

		override fun onScanFailed(errorCode: Int) {
			mainHandler.post(object : Runnable {
				override fun run() {
					Toast.makeText(context.applicationContext, "Device scan failed code=" + errorCode, Toast.LENGTH_SHORT).show()
					Crashlytics.log("Unable to start scan: " + errorCode)
				}
			})
		}
	}

	private val profileListener = object : BluetoothProfile.ServiceListener {
		override fun onServiceDisconnected(profile: Int) {

		}

		// Only the first device the proxy reports as connected is tried; the proxy is kept so stop
		// can close it.
		override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
			proxy?.getDevicesMatchingConnectionStates(intArrayOf(BluetoothProfile.STATE_CONNECTED))?.let {
				profileProxy = proxy
				for (device: BluetoothDevice in it) {
					connectTo(device)
					break
				}
			}

		}
	}

	private val gattCallback = object : BluetoothGattCallback() {
		var ccc: BluetoothGattDescriptor? = null

		override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				state = State.CONNECTED
				Log.i(tag, "Connected to device ")
				mainHandler.post { gatt?.discoverServices() }
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED && (state == State.CONNECTED || state == State.CONNECTING)) {
				Log.i(tag, "Disconnected from device")
				callback.onDisconnected()
				state = State.DISCONNECTED
			}
		}

		// Looks up the service, then the measurement characteristic, then its configuration
		// descriptor; a miss at any level disconnects and moves to the next candidate.
		override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
			val service = gatt?.getService(heartRateServiceUuid)
			if (service != null) {
				val measurement = service.getCharacteristic(heartRateMeasurementUuid)
				if (measurement != null) {
					ccc = measurement.getDescriptor(clientConfigUuid)
					ccc?.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

					if (ccc != null) {
						mainHandler.post(object : Runnable {
							override fun run() {
								// The local call routes notifications to this client, and the
								// descriptor write asks the remote device to send them.
								// onConnected follows without waiting for onDescriptorWrite.
								gatt?.setCharacteristicNotification(measurement, true)
								gatt?.writeDescriptor(ccc)
								callback.onConnected()
								mainHandler.postDelayed(noDataCallback, 10000) // wait 10 sec for data
							}
						})
					} else {
						Log.i(tag, "CCC descriptor not found")
						gatt?.disconnect()
						connectNext()
					}
				} else {
					Log.i(tag, "Heart beat characteristic not found")
					gatt?.disconnect()
					connectNext()
				}
			} else {
				Log.i(tag, "Heart beat service not found")
				gatt?.disconnect()
				connectNext()
			}
		}

		override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
			if (characteristic?.uuid != null && characteristic.uuid == heartRateMeasurementUuid) {
				// got data, reset watchdog
				mainHandler.removeCallbacks(noDataCallback)
				mainHandler.postDelayed(noDataCallback, 10000)

				val bytes = characteristic.value
				try {
					// Flag byte: bit 0 selects the value width, bits 1-2 hold sensor contact, bit
					// 3 marks an energy field and bit 4 marks RR intervals.
					val flag = bytes[0].toInt()
					val HEART_RATE_VALUE_FORMAT = 1 shl 0
					// 1 = 16-bit value, 0 = 8-bit value
					val format = flag and HEART_RATE_VALUE_FORMAT

					if ((flag and 0x06) != 0) {
						val contact = (flag and 0x06) shr 1
					}

					val hasEnergy = (flag and 0x08) shr 3

					val hasRr = (flag and 0x10) shr 4

					// Values are little-endian. Flags 0x01 with bytes 0x2C 0x01 give 44 + (1 shl
					// 8) = 300; flags 0x00 with byte 0x48 give 72.
					val value = if (format == 1) {
						(bytes[1].toInt() and 0xff) + ((bytes[2].toInt() and 0xff) shl 8)
					} else {
						bytes[1].toInt() and 0xff
					}
					// First byte after the value: 2 for an 8-bit value, 3 for a 16-bit one.
					var offset = format + 2
					if (hasEnergy == 1) {
						// parse energy
						val energy = (bytes[offset].toInt() and 0xff) + ((bytes[offset + 1].toInt() and 0xff) shl 8)
						offset += 2
					}

					val rrValues = ArrayList<Int>()
					if (hasRr == 1) {
						// Reads two-byte intervals to the end of the payload; after flags 0x10 and
						// value 0x48, bytes 0x20 0x03 give 32 + 768 = 800.
						while (offset < bytes.size) {
							val rr = (bytes[offset].toInt() and 0xff) + ((bytes[offset + 1].toInt() and 0xff) shl 8)
							offset += 2
							rrValues.add(rr)
						}
					}
					callback.onValue(value)
				} catch (e: Exception) {
					Crashlytics.getInstance().core.logException(e)
					e.printStackTrace()
				}
			}
		}

		override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
			if (descriptor?.uuid != null && descriptor.uuid == clientConfigUuid) {
				Log.i(tag, "Notifications enabled on remote")
			}
		}
	}

	/**
	 * Does nothing unless idle. autoConnect is false, so the connection is attempted directly,
	 * once. The client of an earlier connection is released first.
	 */
	internal fun connectTo(device: BluetoothDevice) {
		if (state == State.DISCONNECTED) {
			gatt?.close()
			gatt = device.connectGatt(context, false, gattCallback)
			// Set before the connection completes so another scan result or proxy device arriving
			// meanwhile is ignored.
			state = State.CONNECTING
		}
	}

	/**
	 * The head of deviceList is the device just tried; drop it before moving on. That device is
	 * being disconnected, so the sensor counts as idle again.
	 */
	private fun connectNext() {
		state = State.DISCONNECTED
		if (!deviceList.isEmpty()) {
			deviceList.removeFirst()
		}
		if (!deviceList.isEmpty()) {
			connectTo(deviceList.first)
		} else {
			startScan()
		}
	}

	private fun startScan() {
		// Below Lollipop there is no LE scanner, so only already-connected devices are tried.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			bluetoothAdapter?.bluetoothLeScanner?.startScan(scanCallback)
		}
	}

	fun start() {
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
			return
		}
		if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) || bluetoothAdapter?.bluetoothLeScanner != null) {
			if (state == State.DISCONNECTED) {
				// The proxy arrives asynchronously; its listener connects only if nothing else has
				// by then.
				bluetoothAdapter?.getProfileProxy(context, profileListener, BluetoothProfile.GATT)
				deviceList.clear()
				bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)?.let {
					deviceList.addAll(it.filter { it.type == BluetoothDevice.DEVICE_TYPE_LE })
				}
				if (!deviceList.isEmpty()) {
					connectTo(deviceList.first)
				} else {
					// With an empty list, connectNext goes straight to scanning.
					connectNext()
				}
			}
		}
	}

	fun stop() {
		bluetoothAdapter?.closeProfileProxy(BluetoothProfile.GATT, profileProxy)
		mainHandler.removeCallbacks(noDataCallback)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
		}
		// A pending connection is cancelled too. Closing releases the GATT client, after which no
		// state change is reported, so the sensor is idle again from here.
		if (state == State.CONNECTED || state == State.CONNECTING) {
			gatt?.disconnect()
		}
		gatt?.close()
		gatt = null
		state = State.DISCONNECTED
	}
}
