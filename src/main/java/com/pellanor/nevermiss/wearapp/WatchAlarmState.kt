/*
 * Immutable record of one active alarm, built from a synced data map or read back from
 * preferences.
 */
package com.pellanor.nevermiss.wearapp

data class WatchAlarmState(
    val alertId: Long,
    val title: String,
    val body: String,
    val ruleName: String,
    val activeCount: Int,
    val startedAt: Long,
    val dismissActionType: String,
    val dismissActionUri: String,
    val phoneNodeId: String,
    val revision: Long,
)
