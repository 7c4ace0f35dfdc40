/*
 * Runs a single-screen controller-search UI whose one button walks the user through granting
 * permissions, enabling Bluetooth, and starting or stopping a search. The activity registers a
 * Bluetooth broadcast receiver and installs itself as the BluetoothManager listener, so
 * device-found and Bluetooth-disabled events come back as callbacks here. Starting a search runs
 * NotificationService, which begins the Bluetooth search and shows an ongoing notification. A
 * found device whose name matches an entry in CONTROLLER_NAMES rewrites that notification.
 * Stopping the service ends the search and removes the notification.
 */
package calvotro.antykanarwroclaw.ui

import calvotro.antykanarwroclaw.ANIMATION_DURATION
import calvotro.antykanarwroclaw.CONTROLLER_NAMES
import calvotro.antykanarwroclaw.R
import calvotro.antykanarwroclaw.REQUEST_ENABLE_BT
import calvotro.antykanarwroclaw.googleapi.BillingManager
import calvotro.antykanarwroclaw.util.PermissionManager
import calvotro.antykanarwroclaw.wireless.BluetoothManager
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import java.util.Locale

class MainActivity : AppCompatActivity(), BluetoothListener {

    /**
     * Built as a field initializer with this activity passed in, so the receiver exists before
     * onCreate registers it.
     */
    private val receiver = BluetoothManager.BluetoothReceiver(this)
    private lateinit var billingManager: BillingManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        billingManager = BillingManager(this)
        BluetoothManager.bluetoothListener = this
        // The same receiver is registered for three actions; the single unregisterReceiver in
        // onDestroy removes all three filters at once.
        registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
        registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
        registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))

        // Sets the button's first state; false means no search is running yet.
        handleButton(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the service ends the search and cancels the notification before the receiver
        // stops getting broadcasts.
        stopNotificationService()
        unregisterReceiver(receiver)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.app_bar_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.rate -> startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.app_play_store_link))
                )
            )
            // Reaches BillingManager, which was built in onCreate; a menu tap before onCreate
            // finishes would hit an uninitialized lateinit field.
            R.id.remove_ads -> billingManager.buy()
            R.id.share -> {
                val shareIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, getString(R.string.app_link))
                }
                startActivity(Intent.createChooser(shareIntent, "Share via"))
            }
        }
        // The super result is returned even for items handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // REQUEST_ENABLE_BT must match the one used when asking to enable Bluetooth; only a
            // user approval starts the search.
            REQUEST_ENABLE_BT -> if (resultCode == Activity.RESULT_OK) {
                startNotificationService()
            }
        }
    }

    override fun onDeviceFound(deviceName: String) {
        // Case is folded with the root locale before matching, so CONTROLLER_NAMES entries need
        // to be upper case to match. The loop does not stop at a hit, so a name matching several
        // entries updates the notification several times.
        for (name in CONTROLLER_NAMES) {
            if (deviceName.uppercase(Locale.ROOT).contains(name)) {
                showControllerDetected()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Recomputes the button whatever was granted or denied. If permissions are still missing,
        // the button keeps asking for them.
        handleButton(false)
    }

    /**
     * Public and not called from this class; it initializes the ads SDK and then loads a banner
     * into the adView from the layout.
     */
    fun initAd() {
        MobileAds.initialize(this) {}
        val mAdView: AdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
    }

    private fun showControllerDetected() {
        // Relies on the NotificationService companion builder, which is assigned when a service
        // instance is created.
        NotificationService.updateNotification(this)
    }

    private fun handleButton(startedSearching: Boolean) {
        // The order of the branches sets priority. A device without Bluetooth always ends up
        // disabled. A running search shows "stop" before permissions or adapter state are checked.
        // Permissions are checked before the adapter state.
        when {
            !BluetoothManager.deviceSupportsBluetooth() -> {
                findViewById<Button>(R.id.button).isEnabled = false
                findViewById<Button>(R.id.button).isClickable = false
                findViewById<Button>(R.id.button).text = getString(R.string.button_no_bluetooth)
            }
            startedSearching -> {
                findViewById<Button>(R.id.button).text = getString(R.string.button_stop_searching)
                // Each branch replaces the previous click listener, so only the current state's
                // action runs.
                findViewById<Button>(R.id.button).setOnClickListener {
                    stopNotificationService()
                    handleButton(false)
                }
            }
            !PermissionManager.arePermissionsGranted(this) -> {
                findViewById<Button>(R.id.button).text = getString(R.string.button_grant_permission)
                findViewById<Button>(R.id.button).setOnClickListener {
                    PermissionManager.askForPermissions(this)
                }
            }
            !BluetoothManager.isBluetoothEnabled -> {
                findViewById<Button>(R.id.button).text = getString(R.string.button_enable_bluetooth)
                findViewById<Button>(R.id.button).setOnClickListener {
                    BluetoothManager.enableBluetooth(this)
                }
            }
            else -> {
                findViewById<Button>(R.id.button).text = getString(R.string.button_start_searching)
                findViewById<Button>(R.id.button).setOnClickListener {
                    startNotificationService()
                }
            }
        }
    }

    private fun startNotificationService() {
        // The button switches to stop mode first. The info text and progress bar then fade in, and
        // the service is started last.
        handleButton(true)
        findViewById<TextView>(R.id.textview_info).animate().alpha(1f).duration = ANIMATION_DURATION
        findViewById<ProgressBar>(R.id.progress_bar).animate().alpha(1f).duration = ANIMATION_DURATION
        startService(Intent(this, NotificationService::class.java))
    }

    override fun onBluetoothDisabled() {
        // Resetting the button before stopping the service means the user sees the
        // enable-Bluetooth prompt at once.
        handleButton(false)
        stopNotificationService()
    }

    private fun stopNotificationService() {
        findViewById<TextView>(R.id.textview_info).animate().alpha(0f).duration = ANIMATION_DURATION
        findViewById<ProgressBar>(R.id.progress_bar).animate().alpha(0f).duration = ANIMATION_DURATION
        // Stopping the service runs its onDestroy, which stops searching and cancels the
        // notification.
        stopService(Intent(this, NotificationService::class.java))
    }
}
