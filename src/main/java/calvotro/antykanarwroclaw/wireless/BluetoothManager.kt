/*
 * Keeps the device's default Bluetooth adapter in one shared object and runs device discovery
 * through it. enableBluetooth asks the user to turn the radio on and search starts a scan.
 * BluetoothReceiver turns system broadcasts into listener calls, passing on found device names and
 * starting a new scan when one finishes.
 */
package calvotro.antykanarwroclaw.wireless

import calvotro.antykanarwroclaw.REQUEST_ENABLE_BT
import calvotro.antykanarwroclaw.ui.BluetoothListener

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.ActivityCompat

object BluetoothManager {

    /**
     * Null when the device has no Bluetooth hardware, which deviceSupportsBluetooth tests.
     */
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()

    /**
     * Must be assigned before it is read. BluetoothReceiver uses the listener passed to its
     * constructor, not this one.
     */
    lateinit var bluetoothListener: BluetoothListener

    fun deviceSupportsBluetooth() = bluetoothAdapter != null

    /**
     * Throws when the adapter is null, so deviceSupportsBluetooth should be checked first.
     */
    val isBluetoothEnabled get() = bluetoothAdapter?.isEnabled!!

    fun enableBluetooth(activity: Activity) {
        // A null adapter gives null, which is not equal to false, so nothing happens without
        // hardware or when Bluetooth is already on.
        if (bluetoothAdapter?.isEnabled == false) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // The user's answer comes back to the activity's result callback under
            // REQUEST_ENABLE_BT.
            ActivityCompat.startActivityForResult(activity, enableBtIntent, REQUEST_ENABLE_BT, null)
        }
    }

    fun search() {
        bluetoothAdapter?.startDiscovery()
    }

    fun stopSearching() {
        // Cancels only a scan in progress; unlike search, a null adapter throws here instead of
        // doing nothing.
        bluetoothAdapter?.apply {
            if (isDiscovering) {
                cancelDiscovery()
            }
        } ?: throw KotlinNullPointerException()
    }

    class BluetoothReceiver(private val bluetoothListener: BluetoothListener) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    // Devices with a null name are skipped.
                    device?.name?.let(bluetoothListener::onDeviceFound)
                }
                // Restart discovery so that scanning runs continuously
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> bluetoothAdapter?.startDiscovery()
                // Fires for any adapter state change; the new state carried by the intent is not
                // read.
                BluetoothAdapter.ACTION_STATE_CHANGED -> bluetoothListener.onBluetoothDisabled()
            }
        }
    }
}
