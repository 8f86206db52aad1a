/*
 * Turns a synced Wearable DataMap into a WatchAlarmState and keeps that state in a
 * device-protected SharedPreferences file, which can be read before the user unlocks the device.
 * fromDataMap rejects inactive or invalid payloads. Save, read and clear all go through the same
 * prefs helper and share key names, so renaming a key in one method means renaming it in the
 * others.
 */
package com.pellanor.nevermiss.wearapp

import android.content.Context
import android.content.SharedPreferences

import com.google.android.gms.wearable.DataMap

object WatchAlarmStore {
    private const val PREFS = "watch_alarm"

    fun fromDataMap(map: DataMap, nodeId: String): WatchAlarmState? {
        // An inactive payload yields null, which the listener service treats as a request to clear
        // the alarm.
        if (!map.getBoolean("active", false)) return null
        val alertId = map.getLong("alertId", -1L)
        // An id of zero or below, including the -1 default for a missing key, means there is no
        // usable alarm.
        if (alertId <= 0L) return null
        // Missing text fields become empty strings, activeCount is raised to at least 1, and a
        // missing startedAt falls back to the current time.
        return WatchAlarmState(
            alertId = alertId,
            title = map.getString("title") ?: "",
            body = map.getString("body") ?: "",
            ruleName = map.getString("ruleName") ?: "",
            activeCount = map.getInt("activeCount", 1).coerceAtLeast(1),
            startedAt = map.getLong("startedAt", System.currentTimeMillis()),
            dismissActionType = map.getString("dismissActionType") ?: "",
            dismissActionUri = map.getString("dismissActionUri") ?: "",
            phoneNodeId = nodeId,
            revision = map.getLong("revision", 0L),
        )
    }

    fun save(context: Context, state: WatchAlarmState) {
        prefs(context).edit()
            .putLong("alertId", state.alertId)
            .putString("title", state.title)
            .putString("body", state.body)
            .putString("ruleName", state.ruleName)
            .putInt("activeCount", state.activeCount)
            .putLong("startedAt", state.startedAt)
            .putString("dismissActionType", state.dismissActionType)
            .putString("dismissActionUri", state.dismissActionUri)
            .putString("phoneNodeId", state.phoneNodeId)
            .putLong("revision", state.revision)
            .apply()
    }

    fun read(context: Context): WatchAlarmState? {
        val prefs = prefs(context)
        val alertId = prefs.getLong("alertId", -1L)
        // After clear removes every key, the -1 default makes read return null.
        if (alertId <= 0L) return null
        return WatchAlarmState(
            alertId = alertId,
            title = prefs.getString("title", null) ?: "",
            body = prefs.getString("body", null) ?: "",
            ruleName = prefs.getString("ruleName", null) ?: "",
            activeCount = prefs.getInt("activeCount", 1).coerceAtLeast(1),
            startedAt = prefs.getLong("startedAt", 0L),
            dismissActionType = prefs.getString("dismissActionType", null) ?: "",
            dismissActionUri = prefs.getString("dismissActionUri", null) ?: "",
            phoneNodeId = prefs.getString("phoneNodeId", null) ?: "",
            revision = prefs.getLong("revision", 0L),
        )
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.createDeviceProtectedStorageContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
