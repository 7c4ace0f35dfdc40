/*
 * Checks that, with Bluetooth reported as unsupported, MainActivity's button shows the
 * no-Bluetooth label and is disabled.
 */
package calvotro.antykanarwroclaw

import android.widget.Button
import calvotro.antykanarwroclaw.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothAdapter

/** A sandbox of its own (set by its config), so that BluetoothManager first finds no adapter here. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["calvotro.antykanarwroclaw.wireless"])
class NoBluetoothTest {
    @Test
    fun buttonIsDisabledWithoutAnAdapter() {
        // Set before the activity is built, so that its setup already sees Bluetooth as
        // unsupported.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val button = Robolectric.buildActivity(MainActivity::class.java).setup().get().findViewById<Button>(R.id.button)
        assertEquals(button.context.getString(R.string.button_no_bluetooth), button.text)
        assertFalse(button.isEnabled)
    }
}
