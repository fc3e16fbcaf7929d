/*
 * Watches notifications from a fixed set of driver-app packages, and from any package whose name
 * contains one of a few substrings, and brings that app to the foreground. onNotificationPosted
 * filters by package and notification flags, then reads three switches from the "IxneLinPrefs"
 * preferences. It then applies a per-package debounce and calls bringAppForward, which fires the
 * notification's own content intent or falls back to the package's launch intent. Debounce state
 * lives in the companion object, so it is shared by every instance in the process, and each
 * successful launch is also saved to preferences. On disconnect the listener asks to be rebound on
 * API 24 and later.
 */
package com.ixnelin.saudi.flutter_driving_care

import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log

/**
 * 🔔 NotificationListenerService لتطبيقات الأوردر:
 *
 * بإذن الوصول للإشعارات نرى إشعارات تطبيقات الأوردر، وعند وصول إشعار
 * نفتح تطبيق الأوردر نفسه لحظياً.
 *
 * الشروط (كلها أساسية):
 *  - اشتراك فعّال (نقرأ license_active من SharedPreferences)
 *  - المحرك التلقائي مفعّل (run_auto_engine)
 *  - الميزة مفعّلة (auto_launch_on_notification — مفعلة افتراضياً)
 *
 * Debounce 10 ثواني لمنع حلقات من إشعارات متكررة.
 */
class IxneLinNotificationListener : NotificationListenerService() {

    companion object {
        const val TAG = "IxneLinNotif"
        private const val DEBOUNCE_MS = 10_000L

        /**
         * Time and package of the last successful launch. The debounce only blocks a repeat from
         * the same package, so another package inside the window still launches and replaces the
         * stored package.
         */
        @Volatile private var lastLaunchAt: Long = 0
        @Volatile private var lastLaunchPkg: String = ""
    }

    // حزم معروفة لتطبيقات أوردر/دريفر، والباقي يُفلتر بالاسم.
    private val targetPackages = setOf(
        "me.com.easytaxista",
        "me.jeeny.driver",
        "com.jeeny.driver",
        "me.jeeny.captain",
        "com.easytaxi.driver",
        "com.ubercab.driver",
        "ee.mtakso.driver",
    )

    /**
     * Checked against the lowercased package name, so "com.Careem.Captain" matches through
     * "careem".
     */
    private val targetSubstrings = listOf("jeeny", "easytaxi", "careem")

    override fun onListenerConnected() {
        super.onListenerConnected()
        Log.d(TAG, "Driving Care notification listener connected")
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        // نطلب إعادة الربط فوراً.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            try {
                // requestRebind exists only from API 24 (N), hence the version check; any failure
                // is logged and ignored.
                requestRebind(ComponentName(this, IxneLinNotificationListener::class.java))
            } catch (e: Exception) {
                Log.w(TAG, "requestRebind failed: ${e.message}")
            }
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return
        try {
            val pkg = sbn.packageName ?: return
            // Here packageName is this app's own package, not the poster's.
            if (pkg == packageName) return // تجاهل إشعاراتنا نحن
            if (!isTargetPackage(pkg)) return

            val notif = sbn.notification ?: return
            // نتجاهل الإشعارات الدائمة (ongoing) وملخصات المجموعات.
            if (notif.flags and Notification.FLAG_ONGOING_EVENT != 0) return
            if (notif.flags and Notification.FLAG_GROUP_SUMMARY != 0) return

            val prefs = getSharedPreferences("IxneLinPrefs", Context.MODE_PRIVATE)
            val licenseActive = prefs.getBoolean("license_active", false)
            // Only the license defaults to false, while the engine and auto-launch switches
            // default to true, so with no stored preferences nothing launches until license_active
            // is saved as true.
            val engineOn = prefs.getBoolean("run_auto_engine", true)
            val autoLaunchOn = prefs.getBoolean("auto_launch_on_notification", true)

            if (!licenseActive || !engineOn || !autoLaunchOn) {
                Log.d(
                    TAG,
                    "Order notification from $pkg ignored (license=$licenseActive engine=$engineOn autoLaunch=$autoLaunchOn)"
                )
                return
            }

            val now = System.currentTimeMillis()
            // Example: a launch for package A at t=0 makes A's notifications return here until
            // t=9999 ms; at t=10000 one goes through. A notification from B at t=1 is not blocked
            // and becomes the stored package, so A can launch again right after.
            if (pkg == lastLaunchPkg && (now - lastLaunchAt) < DEBOUNCE_MS) {
                return
            }

            // Debounce state and saved values change only when a launch succeeded, so a failed
            // attempt does not start the 10-second window.
            if (bringAppForward(pkg, notif)) {
                lastLaunchAt = now
                lastLaunchPkg = pkg
                prefs.edit()
                    .putString("last_auto_launch_pkg", pkg)
                    .putLong("last_auto_launch_at", now)
                    .apply()
                Log.d(TAG, "Brought $pkg forward for an incoming order notification")
            }
        } catch (e: Exception) {
            Log.e(TAG, "onNotificationPosted error: ${e.message}")
        }
    }

    private fun isTargetPackage(pkg: String): Boolean {
        if (targetPackages.contains(pkg)) return true
        val lower = pkg.lowercase()
        return targetSubstrings.any { lower.contains(it) }
    }

    /**
     * يستخدم PendingIntent المُرفق بالإشعار نفسه إن وجد، وإلا يلتجئ
     * لـ getLaunchIntentForPackage كخطة بديلة.
     */
    private fun bringAppForward(pkg: String, notif: Notification): Boolean {
        val contentIntent = notif.contentIntent
        // The notification's own intent is tried first; if it is cancelled or fails, control falls
        // through to the launch intent instead of returning false.
        if (contentIntent != null) {
            try {
                contentIntent.send()
                return true
            } catch (e: PendingIntent.CanceledException) {
                Log.w(TAG, "Notification intent cancelled for $pkg, falling back to launch intent")
            } catch (e: Exception) {
                Log.w(TAG, "Notification intent failed for $pkg: ${e.message}")
            }
        }

        return try {
            val intent = packageManager.getLaunchIntentForPackage(pkg)
            if (intent != null) {
                // NEW_TASK is needed to start an activity from a service context, and
                // REORDER_TO_FRONT brings an existing activity of that app forward rather than
                // stacking a new one.
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
                startActivity(intent)
                true
            } else {
                // No launcher activity for the package means no launch, so the caller leaves the
                // debounce state unchanged.
                false
            }
        } catch (e: Exception) {
            Log.w(TAG, "Launch intent failed for $pkg: ${e.message}")
            false
        }
    }
}
