/*
 * Robolectric tests that drive the notification listener by handing it status-bar notifications
 * directly and checking which activity it starts and what it writes to shared preferences. Each
 * test posts through `post`, then reads the start queue through `started` or the shadow
 * application. The tests cover several behaviours: switches that gate launching, filtering of
 * notification kinds, the fallback to the app's launcher activity, per-package debouncing on the
 * paused Robolectric clock, rebind after disconnect, and the manifest registration.
 */
package com.ixnelin.saudi.flutter_driving_care

import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNotificationListenerService
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

// The debounce state lives in the listener's companion and outlives a test: each test uses its
// own packages.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.ixnelin.saudi.flutter_driving_care"])
class IxneLinNotificationListenerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The listener reads and writes this same preferences file, so switches set here reach it and
     * its launch records can be read back.
     */
    private val prefs = app.getSharedPreferences("IxneLinPrefs", Context.MODE_PRIVATE)
    private val listener = Robolectric.buildService(IxneLinNotificationListener::class.java).create().get()

    @Before
    fun activateLicense() {
        // `commit` stores the value before the test body posts anything. The other switches stay
        // unset, and the first test shows that unset switches allow launching.
        prefs.edit().putBoolean("license_active", true).commit()
    }

    /**
     * The target class ends in `.Order` and the launcher activity ends in `.Main`, so an assertion
     * can tell which of the two paths started the activity.
     */
    private fun contentIntent(pkg: String) = PendingIntent.getActivity(
        app, 0, Intent().setClassName(pkg, "$pkg.Order"), PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Passing null as `intent` leaves the notification without a content intent. Flags of 0 make
     * it an ordinary notification.
     */
    private fun post(pkg: String, intent: PendingIntent? = contentIntent(pkg), flags: Int = 0) {
        val notif = Notification().also { it.contentIntent = intent; it.flags = flags }
        // The callback is called directly with id 1, a null tag and post time 0, so the system
        // notification manager is bypassed.
        listener.onNotificationPosted(
            StatusBarNotification(pkg, pkg, 1, null, 0, 0, notif, Process.myUserHandle(), null, 0)
        )
    }

    /**
     * This adds a MAIN/LAUNCHER activity so the package gets a launch intent, which the fallback
     * path needs.
     */
    private fun install(pkg: String) {
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
    }

    /**
     * `nextStartedActivity` removes the intent it returns, so each call consumes one start and
     * returns null when nothing was started.
     */
    private fun started() = shadowOf(app).nextStartedActivity?.component?.packageName

    @Test
    fun orderNotificationOpensItsContentIntentAndRecordsTheLaunch() {
        post("me.jeeny.driver")

        assertEquals("me.jeeny.driver.Order", shadowOf(app).nextStartedActivity.component?.className)
        assertEquals("me.jeeny.driver", prefs.getString("last_auto_launch_pkg", null))
        // The clock is paused, so the listener saw the same millisecond value that is read here.
        assertEquals(ShadowSystem.currentTimeMillis(), prefs.getLong("last_auto_launch_at", 0))
    }

    @Test
    fun launchIntentOpensTheAppWhenContentIntentIsMissingOrCancelled() {
        install("com.ubercab.driver")
        post("com.ubercab.driver", null)
        // Only these three bits are compared, so other flags set by the listener don't fail the
        // check.
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("com.ubercab.driver.Main", intent.component?.className)
        assertEquals(flags, intent.flags and flags)

        install("ee.mtakso.driver")
        // A cancelled PendingIntent can't be sent, so the launch must fall back to the launcher
        // activity.
        post("ee.mtakso.driver", contentIntent("ee.mtakso.driver").also { it.cancel() })
        assertEquals("ee.mtakso.driver", started())
    }

    @Test
    fun licenseAndBothSwitchesGateTheLaunch() {
        for (key in listOf("license_active", "run_auto_engine", "auto_launch_on_notification")) {
            // Each pass clears everything, keeps the license on and turns off one key. The key is
            // passed as the assertion message.
            prefs.edit().clear().putBoolean("license_active", true).putBoolean(key, false).commit()
            post("me.com.easytaxista")
            assertNull(key, started())
        }
        // With no license value stored at all, the listener starts nothing.
        prefs.edit().clear().commit()
        post("me.com.easytaxista")
        assertNull(started())
    }

    @Test
    fun onlyNewNotificationsOfOrderAppsAreFollowed() {
        post("com.easytaxi.driver", flags = Notification.FLAG_ONGOING_EVENT)
        post("com.easytaxi.driver", flags = Notification.FLAG_GROUP_SUMMARY)
        post("com.example.mail")
        assertNull(started())

        post("com.Careem.Captain")
        assertEquals("com.Careem.Captain", started())
    }

    @Test
    fun samePackageIsDebouncedForTenSecondsAndOthersAreNot() {
        post("me.jeeny.captain")
        assertEquals("me.jeeny.captain", started())

        ShadowSystemClock.advanceBy(Duration.ofMillis(9_999))
        post("me.jeeny.captain")
        assertNull(started())
        post("com.jeeny.driver")
        assertEquals("com.jeeny.driver", started())

        // Adding 10,000 ms makes the clock read 19,999 ms. The second package launched at 9,999
        // ms, so this is exactly 10,000 ms later and the launch is allowed.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10_000))
        post("com.jeeny.driver")
        assertEquals("com.jeeny.driver", started())
    }

    @Test
    fun failedLaunchRecordsNothingAndStartsNoWindow() {
        post("com.careem.adma", null)
        assertNull(started())
        // The failed launch writes nothing and sets no debounce mark, so the post after `install`
        // still launches.
        assertNull(prefs.getString("last_auto_launch_pkg", null))

        install("com.careem.adma")
        post("com.careem.adma", null)
        assertEquals("com.careem.adma", started())
    }

    @Test
    fun disconnectRequestsRebind() {
        // The rebind count is static and shared across tests, so the check compares against the
        // value before the call.
        val before = ShadowNotificationListenerService.getRebindRequestCount()
        listener.onListenerDisconnected()
        assertEquals(before + 1, ShadowNotificationListenerService.getRebindRequestCount())
    }

    @Test
    fun manifestRegistersTheListenerForAndroidToBind() {
        // `single()` fails if the merged manifest declares zero listener services or more than
        // one.
        val service = app.packageManager.queryIntentServices(
            Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(app.packageName), 0
        ).single().serviceInfo
        assertEquals("com.ixnelin.saudi.flutter_driving_care", app.packageName)
        assertEquals(IxneLinNotificationListener::class.java.name, service.name)
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", service.permission)
    }
}
