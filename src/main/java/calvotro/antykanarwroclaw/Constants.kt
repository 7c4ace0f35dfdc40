/*
 * Holds app-wide constants: an animation duration, controller names, and permission, request,
 * channel and notification identifiers.
 */
package calvotro.antykanarwroclaw

const val ANIMATION_DURATION = 200L
val CONTROLLER_NAMES=arrayOf("APEX", "PRINTER")

// Bluetooth and notification

const val REQUEST_ENABLE_BT = 8001
const val PERMISSION_REQUEST_ACCESS_COARSE_LOCATION = 6001
const val CHANNEL_LOW_IMPORTANCE = "low_importance"
const val NOTIFICATION_ID = 7001
