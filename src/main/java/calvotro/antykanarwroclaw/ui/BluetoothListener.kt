/*
 * Declares the two callbacks for Bluetooth events this activity reacts to.
 */
package calvotro.antykanarwroclaw.ui

interface BluetoothListener {
    fun onBluetoothDisabled()
    fun onDeviceFound(deviceName: String)
}
