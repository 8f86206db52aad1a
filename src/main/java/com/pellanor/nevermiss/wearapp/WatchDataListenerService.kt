/*
 * Watches Wearable data changes and keeps the stored alarm and WatchAlarmService in step with the
 * item at STATE_PATH. A deleted or rejected item clears the store, stops the service and sends a
 * broadcast to this app only. A valid item is saved, then the service is started.
 */
package com.pellanor.nevermiss.wearapp

import android.content.Intent

import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.WearableListenerService

class WatchDataListenerService : WearableListenerService() {

    override fun onDataChanged(events: DataEventBuffer) {
        for (event in events) {
            if (event.dataItem.uri.path != STATE_PATH) continue
            if (event.type == DataEvent.TYPE_DELETED) {
                clearAlarm()
                continue
            }
            // The host of a data item URI is the id of the node that wrote it, so it becomes
            // phoneNodeId.
            val state = WatchAlarmStore.fromDataMap(
                DataMapItem.fromDataItem(event.dataItem).dataMap,
                event.dataItem.uri.host ?: "",
            )
            if (state == null) {
                clearAlarm()
            } else {
                WatchAlarmStore.save(this, state)
                WatchAlarmService.start(this)
            }
        }
    }

    private fun clearAlarm() {
        WatchAlarmStore.clear(this)
        stopService(Intent(this, WatchAlarmService::class.java))
        sendBroadcast(Intent("com.pellanor.nevermiss.watch.STATE_CHANGED").setPackage(packageName))
    }

    companion object {
        const val STATE_PATH = "/never-miss/active-alarm"
    }
}
