/*
 * Robolectric tests drive the wear app through the in-process Wearable stub, which plays the
 * phone. publish feeds a phone-style data item to WatchDataListenerService, ring starts the alarm
 * service the app asked for, tap fires a notification button and runs the main looper so
 * WatchActionReceiver handles it, and sent reads back what a node received. Wearable is a
 * singleton object, so its state carries from test to test unless connectPhone resets it first.
 */
package com.pellanor.nevermiss.wearapp

import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.Wearable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class WatchAlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarmService = WatchAlarmService::class.java.name

    @Before
    fun connectPhone() {
        // Only phone-1 is connected unless a test adds or removes nodes.
        Wearable.connectedNodeIds.apply { clear(); add("phone-1") }
        Wearable.messages.clear()
        Wearable.activities.clear()
    }

    /** The phone's data item reaches the listener service that the manifest declares. */
    private fun publish(
        type: Int = DataEvent.TYPE_CHANGED,
        uri: String = "wear://phone-1/never-miss/active-alarm",
        fill: DataMap.() -> Unit = {},
    ) {
        // The defaults describe an active alert 7; fill runs last, so it can override any of them,
        // as putBoolean("active", false) does.
        val map = DataMap().apply {
            putBoolean("active", true)
            putLong("alertId", 7L)
            putString("title", "Front door")
            putString("body", "Left open")
            fill()
        }
        // The listener is given one event directly; the URI's host is the node the store saves,
        // which the first test checks as phoneNodeId.
        Robolectric.setupService(WatchDataListenerService::class.java)
            .onDataChanged(DataEventBuffer(listOf(DataEvent(type, DataItem(Uri.parse(uri), map)))))
    }

    /** Starts the service that the app last asked Android to start, which must be the alarm. */
    private fun ring(): ServiceController<WatchAlarmService> {
        // nextStartedService removes the intent from the shadow's queue, so each ring consumes one
        // start request and fails if none was made.
        val intent = shadowOf(app).nextStartedService
        assertEquals(alarmService, intent.component!!.className)
        return Robolectric.buildService(WatchAlarmService::class.java, intent).create().startCommand(0, 1)
    }

    private val ServiceController<WatchAlarmService>.notification
        get() = shadowOf(get()).lastForegroundNotification

    private fun Notification.tap(label: String) {
        // first throws if no button has this label; idle makes the broadcast reach
        // WatchActionReceiver before the test asserts.
        actions.first { it.title == label }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Renders each message as "path body"; a node that received nothing gives an empty list.
     */
    private fun sent(node: String) =
        Wearable.messages[node].orEmpty().map { (path, bytes) -> "$path ${String(bytes)}" }

    /**
     * The message the app is expected to send, e.g. action("snooze", 120) gives
     * {"alertId":7,"action":"snooze","minutes":120}.
     */
    private fun action(name: String, minutes: Int = 5) =
        """/never-miss/action {"alertId":7,"action":"$name","minutes":$minutes}"""

    private fun vibrating() = shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating

    @Test
    fun phoneItemIsStoredAndRingsUntilTheServiceStops() {
        // A non-blank link, so the notification must also offer Open.
        publish { putString("dismissActionUri", "https://example.org/ack") }
        assertEquals("phone-1", WatchAlarmStore.read(app)!!.phoneNodeId)
        val service = ring()

        val notification = service.notification
        assertEquals("Front door", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Left open", notification.extras.getString(Notification.EXTRA_TEXT))
        // The order follows the order in which the service adds the actions.
        assertEquals(listOf("Dismiss", "Snooze", "Open"), notification.actions.map { it.title })
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(vibrating())

        // destroy runs onDestroy, which must stop the vibration and remove the notification.
        service.destroy()
        assertFalse(vibrating())
        assertTrue(shadowOf(service.get()).isForegroundStopped)
    }

    @Test
    fun deletedInactiveOrUnnumberedItemEndsTheAlarmAndOtherPathsAreIgnored() {
        // Three ways the phone ends an alarm: deleting the item, marking it inactive, or sending
        // alert id 0.
        val endings = listOf<() -> Unit>(
            { publish(DataEvent.TYPE_DELETED) },
            { publish { putBoolean("active", false) } },
            { publish { putLong("alertId", 0L) } },
        )
        for (end in endings) {
            publish()
            // An item on another path is ignored, so alert 9 never replaces the stored alert 7.
            publish(uri = "wear://phone-1/other") { putLong("alertId", 9L) }
            assertEquals(7L, WatchAlarmStore.read(app)!!.alertId)
            end()
            assertNull(WatchAlarmStore.read(app))
            // nextStoppedService also removes from its queue, so each pass checks its own stop.
            assertEquals(alarmService, shadowOf(app).nextStoppedService.component!!.className)
            // The broadcast list only grows across passes, so the latest intent is the one to
            // check.
            assertEquals("com.pellanor.nevermiss.watch.STATE_CHANGED", shadowOf(app).broadcastIntents.last().action)
        }
    }

    @Test
    fun storeFillsDefaults() {
        // activeCount 0 and no startedAt, to show which defaults each way of reading fills in.
        val map = DataMap().apply { putBoolean("active", true); putLong("alertId", 7L); putInt("activeCount", 0) }
        val fromPhone = WatchAlarmStore.fromDataMap(map, "phone-1")!!
        // From the phone, activeCount 0 becomes 1 and a missing startedAt gets a positive value.
        assertEquals(1, fromPhone.activeCount)
        assertTrue(fromPhone.startedAt > 0L)

        // Writes straight into the device-protected preferences the store reads; commit finishes
        // before read runs.
        app.createDeviceProtectedStorageContext().getSharedPreferences("watch_alarm", 0).edit()
            .putLong("alertId", 7L).putInt("activeCount", 0).commit()
        val stored = WatchAlarmStore.read(app)!!
        // Read from storage, a missing startedAt stays 0 while activeCount is still raised to 1.
        assertEquals(0L, stored.startedAt)
        assertEquals(1, stored.activeCount)
    }

    @Test
    fun alarmServiceWithNothingStoredStopsItself() {
        // Started with no intent and nothing stored.
        val service = Robolectric.buildService(WatchAlarmService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(vibrating())
    }

    @Test
    fun dismissReachesEachConnectedNodeAndTheSavedPhoneOnce() {
        // A second connected node besides the phone.
        Wearable.connectedNodeIds += "node-2"
        publish()
        val notification = ring().notification
        // No link was published, so there is no Open button.
        assertEquals(listOf("Dismiss", "Snooze"), notification.actions.map { it.title })

        notification.tap("Dismiss")

        assertNull(WatchAlarmStore.read(app))
        assertEquals(alarmService, shadowOf(app).nextStoppedService.component!!.className)
        // phone-1 is both the saved node and connected, yet gets the message once.
        assertEquals(listOf(action("dismiss")), sent("phone-1"))
        assertEquals(listOf(action("dismiss")), sent("node-2"))
        // Dismissing must not bring the alarm back.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun snoozeSendsTheMinutesHeldWithinRange() {
        publish()
        // A tap sends the default 5 minutes.
        ring().notification.tap("Snooze")
        // The notification carries no minutes; minutes that a sender gives are held within 1..120.
        publish()
        // 500 minutes is sent directly and must arrive held at 120.
        app.sendBroadcast(
            Intent(WatchActionReceiver.ACTION_SNOOZE).setClass(app, WatchActionReceiver::class.java)
                .putExtra(WatchActionReceiver.EXTRA_MINUTES, 500)
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(action("snooze"), action("snooze", 120)), sent("phone-1"))
    }

    @Test
    fun openHandsTheDismissLinkToThePhone() {
        publish { putString("dismissActionUri", "https://example.org/ack") }
        ring().notification.tap("Open")

        // single also checks that exactly one start request reached the phone.
        val opened = Wearable.activities["phone-1"]!!.single()
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/ack", opened.dataString)
        assertEquals(listOf(action("external_dismiss")), sent("phone-1"))
    }

    @Test
    fun undeliveredActionBringsTheAlarmBack() {
        // With no node connected every send fails.
        Wearable.connectedNodeIds.clear()
        // No saved node and none connected; then a saved node that is not connected.
        for (uri in listOf("wear:///never-miss/active-alarm", "wear://phone-1/never-miss/active-alarm")) {
            // The empty host leaves no saved node on the first pass.
            publish(uri = uri)
            ring().notification.tap("Dismiss")

            // The failed send leaves the alert stored.
            assertEquals(7L, WatchAlarmStore.read(app)!!.alertId)
            // ring fails unless the app asked again to start the alarm service.
            ring()
        }
    }

    @Test
    fun actionForAnotherAlertChangesNothing() {
        publish()
        val old = ring().notification
        // Replaces the stored alert while the old notification's buttons still carry alert 7.
        publish { putLong("alertId", 8L) }

        old.tap("Dismiss")

        assertEquals(8L, WatchAlarmStore.read(app)!!.alertId)
        // No node received anything because the tapped id no longer matches the stored one.
        assertTrue(Wearable.messages.isEmpty())
    }
}
