/*
 * Robolectric tests that drive MainActivity through its button states, the NotificationService it
 * starts and stops, Bluetooth discovery broadcasts, its menu items, and ad removal through the
 * billing stub. Each test launches the activity with launch(), then usually calls startSearch() to
 * get a running service, then sends broadcasts or clicks and asserts on button text, view alpha,
 * the notification and the adapter's discovery flag. Two pieces of state outlive a single test:
 * the Bluetooth adapter held statically by BluetoothManager and the companion fields of the stub
 * BillingClient. resetStoreAndAdapter puts both back before every test. Work posted to the main
 * looper runs only when idle() or waitFor() advances it.
 */
package calvotro.antykanarwroclaw

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import calvotro.antykanarwroclaw.ui.MainActivity
import calvotro.antykanarwroclaw.ui.NotificationService
import calvotro.antykanarwroclaw.wireless.BluetoothManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The application whose shadow records granted permissions, started and stopped services, and
     * holds the NotificationManager that the tests inspect.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** The adapter that BluetoothManager took first and keeps for the whole sandbox. */
    private val adapter: BluetoothAdapter =
        ReflectionHelpers.getStaticField(BluetoothManager::class.java, "bluetoothAdapter")

    @Before
    fun resetStoreAndAdapter() {
        // The BillingClient companion fields are static, so a response code, purchase or flow
        // state set by one test would otherwise carry into the next.
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.OK
        BillingClient.purchases.clear()
        BillingClient.purchaseStateOfNextFlow = null
        // The adapter is shared, so a discovery left running by an earlier test must be cancelled
        // before isDiscovering is asserted again.
        adapter.cancelDiscovery()
        // Adapter on and permission granted give the default "start searching" button; tests that
        // need other states change them before launching.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * Advances the paused main looper by one second of fake time, running posted callbacks such as
     * the stub billing replies and broadcast deliveries.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun launch(): ActivityController<MainActivity> {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // idle afterwards runs what startup posted, such as the billing setup answer.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    private fun Activity.button() = findViewById<Button>(R.id.button)

    private fun Activity.alphaOf(id: Int) = findViewById<View>(id).alpha

    /** Runs the coroutines that billing starts on the IO threads until [done] holds. */
    private fun waitFor(done: () -> Boolean): Boolean {
        // Up to 200 rounds of one idle plus 10 ms of real sleep, about two seconds in all; it
        // returns false if done never holds, which callers may ignore.
        repeat(200) {
            idle()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    private fun Activity.shows(text: String): Boolean {
        // Depth-first search from the decor view for a TextView whose text equals the given string
        // exactly; Button extends TextView, so button labels also match.
        fun find(view: View): Boolean = (view is TextView && view.text.toString() == text) ||
                (view is ViewGroup && (0 until view.childCount).any { find(view.getChildAt(it)) })
        return find(window.decorView)
    }

    /** Clicks "start searching" and runs the service that it asked for. */
    private fun startSearch(activity: MainActivity): NotificationService {
        activity.button().performClick()
        // nextStartedService pops the recorded start request, and Robolectric does not run the
        // service itself, so it is built and started here by hand.
        val intent = shadowOf(app).nextStartedService
        assertEquals(NotificationService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(NotificationService::class.java, intent).create().get()
        // Same intent as the click produced, with flags 0 and start id 1.
        service.onStartCommand(intent, 0, 1)
        idle()
        return service
    }

    /**
     * Reads the notification's main text from its extras; the result is null when no notification
     * with NOTIFICATION_ID is posted, which stoppingEndsTheSearch relies on.
     */
    private fun notificationText() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(NOTIFICATION_ID)?.extras?.getCharSequence("android.text")?.toString()

    private fun broadcastDevice(address: String, name: String?) {
        // A name of null stands for a device that reports no name; the broadcast carries the
        // device the way the system's ACTION_FOUND does, and idle delivers it.
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        idle()
    }

    @Test
    fun opensFromTheLauncher() {
        // The launcher intent comes from the manifest, so this checks that MainActivity is the
        // entry point.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals(app.getString(R.string.button_start_searching), activity.button().text)
        // Three menu items; later tests click rate, share and remove_ads.
        assertEquals(3, shadowOf(activity).optionsMenu.size())
    }

    @Test
    fun buttonFollowsPermissionThenAdapter() {
        // Both the permission and the adapter are missing here, and the button asks for the
        // permission first.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        val activity = launch().get()
        assertEquals(app.getString(R.string.button_grant_permission), activity.button().text)

        activity.button().performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(PERMISSION_REQUEST_ACCESS_COARSE_LOCATION, request.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Grant result 0 is PERMISSION_GRANTED; after it the button moves on to the adapter and
        // asks to enable Bluetooth.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))
        assertEquals(app.getString(R.string.button_enable_bluetooth), activity.button().text)
    }

    @Test
    fun enablingBluetoothStartsTheSearchOnlyWhenApproved() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF)
        val activity = launch().get()
        activity.button().performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        assertEquals(REQUEST_ENABLE_BT, request.requestCode)

        // A cancelled enable request starts no service, so the queue of started services stays
        // empty and returns null.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(app).nextStartedService)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun startingShowsTheNotificationAndSearches() {
        val activity = launch().get()
        startSearch(activity)
        idle()

        assertEquals(app.getString(R.string.button_stop_searching), activity.button().text)
        // Alpha 1 means visible; stoppingEndsTheSearch expects 0 after the search stops.
        assertEquals(1f, activity.alphaOf(R.id.textview_info))
        assertEquals(1f, activity.alphaOf(R.id.progress_bar))
        assertTrue(adapter.isDiscovering)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(NOTIFICATION_ID)
        assertEquals(app.getString(R.string.notification_title), notification.extras.getCharSequence("android.title").toString())
        assertEquals(app.getString(R.string.notification_message), notificationText())
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away while searching.
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        // The notification's single action holds a PendingIntent whose saved intent reopens
        // MainActivity.
        val reopen = shadowOf(notification.actions.single().actionIntent).savedIntent
        assertEquals(MainActivity::class.java.name, reopen.component!!.className)
    }

    @Test
    fun discoveryRestartsWhenItFinishes() {
        startSearch(launch().get())
        // Cancelling clears isDiscovering first, so finding it true after the finished broadcast
        // shows that the app restarted discovery itself.
        adapter.cancelDiscovery()
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        idle()
        assertTrue(adapter.isDiscovering)
    }

    @Test
    fun foundControllerChangesTheNotificationWhateverTheCase() {
        startSearch(launch().get())
        // A device named "Headphones" and a nameless one leave the default message; only the third
        // name switches it to the found message.
        broadcastDevice("00:11:22:33:44:02", "Headphones")
        broadcastDevice("00:11:22:33:44:03", null)
        assertEquals(app.getString(R.string.notification_message), notificationText())
        broadcastDevice("00:11:22:33:44:04", "office printer 2")
        assertEquals(app.getString(R.string.notification_message_found), notificationText())
    }

    @Test
    fun stoppingEndsTheSearch() {
        val controller = launch()
        val activity = controller.get()
        val service = startSearch(activity)
        activity.button().performClick()
        idle()

        // The click only records a stop request; Robolectric does not destroy the service, so
        // onDestroy is called by hand before its effects are checked.
        assertEquals(NotificationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.onDestroy()
        assertFalse(adapter.isDiscovering)
        assertNull(notificationText())
        assertEquals(0f, activity.alphaOf(R.id.textview_info))
        assertEquals(0f, activity.alphaOf(R.id.progress_bar))
        assertEquals(app.getString(R.string.button_start_searching), activity.button().text)

        // Destroying the activity records another stop request for the service.
        controller.destroy()
        assertNotNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun anyAdapterStateChangeStopsTheSearch() {
        val activity = launch().get()
        // Each pair is the adapter state to set and the button label expected after the search
        // stops: turning on still stops the search, and turning off also asks to enable Bluetooth.
        for ((state, button) in listOf(BluetoothAdapter.STATE_ON to R.string.button_start_searching,
                BluetoothAdapter.STATE_OFF to R.string.button_enable_bluetooth)) {
            startSearch(activity)
            shadowOf(adapter).setState(state)
            app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED))
            idle()
            assertEquals(app.getString(button), activity.button().text)
            // nextStoppedService pops the request, so each round checks its own stop.
            assertNotNull(shadowOf(app).nextStoppedService)
        }
    }

    @Test
    fun rateOpensTheStoreLink() {
        val activity = launch().get()
        shadowOf(activity).clickMenuItem(R.id.rate)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(app.getString(R.string.app_play_store_link), intent.dataString)
    }

    @Test
    fun shareOffersTheAppLink() {
        val activity = launch().get()
        shadowOf(activity).clickMenuItem(R.id.share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.app_link), shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * The stub AdView paints a background only in loadAd, so a non-null background means ads were
     * loaded; each call launches a new activity.
     */
    private fun adsShown() = launch().get().findViewById<View>(R.id.adView).background != null

    @Test
    fun adsStartUnlessAnAcknowledgedAdRemovalIsHeld() {
        // An unacknowledged ad-removal purchase or an acknowledged purchase of another SKU still
        // shows ads; only an acknowledged ad removal hides them. The purchases add up within this
        // test.
        assertTrue(adsShown())
        val adRemoval = app.getString(R.string.ad_removal_id)
        BillingClient.purchases += Purchase(adRemoval, Purchase.PurchaseState.PURCHASED)
        BillingClient.purchases += Purchase("other", Purchase.PurchaseState.PURCHASED, isAcknowledged = true)
        assertTrue(adsShown())
        BillingClient.purchases += Purchase(adRemoval, Purchase.PurchaseState.PURCHASED, isAcknowledged = true)
        assertFalse(adsShown())
    }

    @Test
    fun billingSetupFailureStartsAds() {
        BillingClient.purchases += Purchase(app.getString(R.string.ad_removal_id), Purchase.PurchaseState.PURCHASED, isAcknowledged = true)
        // A failed billing setup shows ads even though an acknowledged ad removal is held.
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
        assertTrue(adsShown())
    }

    @Test
    fun removeAdsWithoutPurchaseIsAborted() {
        val activity = launch().get()
        // The flow state was reset to null, so the stub reports USER_CANCELED and the activity
        // must show the aborted message.
        shadowOf(activity).clickMenuItem(R.id.remove_ads)
        assertTrue(waitFor { activity.shows(app.getString(R.string.ad_removal_aborted)) })
    }

    @Test
    fun boughtAdRemovalIsAnnouncedAndAcknowledgedButPendingIsNot() {
        // The purchase list is not cleared between rounds, so last() is the purchase added by this
        // round's flow. In the PENDING round nothing becomes acknowledged, and waitFor runs until
        // it times out before the checks.
        for (state in listOf(Purchase.PurchaseState.PENDING, Purchase.PurchaseState.PURCHASED)) {
            BillingClient.purchaseStateOfNextFlow = state
            val activity = launch().get()
            shadowOf(activity).clickMenuItem(R.id.remove_ads)
            waitFor { BillingClient.purchases.any { it.isAcknowledged } }
            val bought = state == Purchase.PurchaseState.PURCHASED
            val purchase = BillingClient.purchases.last()
            assertEquals(app.getString(R.string.ad_removal_id), purchase.sku)
            assertEquals(bought, purchase.isAcknowledged)
            assertEquals(bought, activity.shows(app.getString(R.string.ad_removal_success)))
            assertFalse(activity.shows(app.getString(R.string.ad_removal_aborted)))
        }
    }
}
