/*
 * Handles dismiss, snooze and open actions for the watch alarm, provided they target the stored
 * alert. For an open action it may first launch the dismiss link on the phone. It then clears the
 * local alarm and sends a JSON action message to each connected node and to the saved phone node.
 * Delivery runs asynchronously under goAsync. If no target exists, the node lookup fails, or every
 * send fails, restoreAndFinish puts the saved state back and restarts the alarm service.
 */
package com.pellanor.nevermiss.wearapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.wear.remote.interactions.RemoteActivityHelper
import com.google.android.gms.wearable.Wearable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

internal class WatchActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val state = WatchAlarmStore.read(context) ?: return
        // A missing id extra defaults to the stored id, so the intent is accepted. A different id
        // marks an action for an older alert, and it is ignored.
        if (intent.getLongExtra(EXTRA_ALERT_ID, state.alertId) != state.alertId) return
        val action = intent.action ?: return

        val wireAction = when (action) {
            ACTION_DISMISS -> "dismiss"
            ACTION_SNOOZE -> "snooze"
            // Opening the dismiss link on the phone also dismisses the alarm here.
            ACTION_OPEN -> "external_dismiss"
            else -> return
        }

        // runCatching swallows a failed remote launch, so the dismiss message is still sent. A
        // blank phone node id is passed as null.
        if (action == ACTION_OPEN && state.dismissActionUri.isNotBlank()) {
            runCatching {
                RemoteActivityHelper(context, context.mainExecutor)
                    .startRemoteActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(state.dismissActionUri))
                            .addCategory(Intent.CATEGORY_BROWSABLE),
                        state.phoneNodeId.takeIf { it.isNotBlank() }
                    )
            }
        }

        // Minutes defaults to 5 and is clamped to 1..120, so 0 becomes 1 and 300 becomes 120. It
        // is included for every action, not only snooze.
        val payload = JSONObject()
            .put("alertId", state.alertId)
            .put("action", wireAction)
            .put("minutes", intent.getIntExtra(EXTRA_MINUTES, 5).coerceIn(1, 120))
            .toString()
            .toByteArray(Charsets.UTF_8)

        // The local alarm is cleared right away; if the action cannot be
        // delivered, the saved state is restored and the alarm service restarted.
        WatchAlarmStore.clear(context)
        context.stopService(Intent(context, WatchAlarmService::class.java))
        context.sendBroadcast(
            Intent("com.pellanor.nevermiss.watch.STATE_CHANGED").setPackage(context.packageName)
        )

        // The receiver stays alive until pending.finish() is called, so each branch below must
        // reach finish.
        val pending = goAsync()
        Wearable.getNodeClient(context).connectedNodes
            .addOnSuccessListener { nodes ->
                val targets = LinkedHashSet<String>()
                nodes.forEach { targets += it.id }
                state.phoneNodeId.takeIf(String::isNotBlank)?.let(targets::add)
                if (targets.isEmpty()) {
                    restoreAndFinish(wireAction, state, context, pending, "no-connected-node")
                    return@addOnSuccessListener
                }

                // remaining counts the sends still outstanding, and delivered turns true on any
                // success. With three targets where only one send succeeds, the third completion
                // brings remaining to 0 with delivered true, so the receiver finishes without a
                // restore.
                val remaining = AtomicInteger(targets.size)
                val delivered = AtomicBoolean(false)
                targets.forEach { targetNodeId ->
                    Wearable.getMessageClient(context)
                        .sendMessage(targetNodeId, ACTION_PATH, payload)
                        .addOnSuccessListener {
                            delivered.set(true)
                            Log.i(
                                "NM/Wear",
                                "action_delivered action=$wireAction alert=${state.alertId} node=$targetNodeId"
                            )
                        }
                        .addOnCompleteListener {
                            if (remaining.decrementAndGet() == 0) {
                                if (!delivered.get()) {
                                    restoreAndFinish(
                                        wireAction,
                                        state,
                                        context,
                                        pending,
                                        "all-nodes-failed"
                                    )
                                } else {
                                    pending.finish()
                                }
                            }
                        }
                }
            }
            .addOnFailureListener { error ->
                restoreAndFinish(wireAction, state, context, pending, error.javaClass.simpleName)
            }
    }

    /**
     * Saves the state captured before it was cleared, so the same alert rings again. The reason
     * only goes to the log.
     */
    private fun restoreAndFinish(
        action: String,
        state: WatchAlarmState,
        context: Context,
        pending: PendingResult,
        reason: String,
    ) {
        Log.w(
            "NM/Wear",
            "action_delivery_failed action=$action alert=${state.alertId} reason=$reason"
        )
        WatchAlarmStore.save(context, state)
        WatchAlarmService.start(context)
        pending.finish()
    }

    internal companion object {
        const val ACTION_DISMISS = "com.pellanor.nevermiss.watch.DISMISS"
        const val ACTION_SNOOZE = "com.pellanor.nevermiss.watch.SNOOZE"
        const val ACTION_OPEN = "com.pellanor.nevermiss.watch.OPEN"
        const val EXTRA_ALERT_ID = "alert_id"
        const val EXTRA_MINUTES = "minutes"
        /**
         * Message path used for every action message sent to other nodes.
         */
        private const val ACTION_PATH = "/never-miss/action"
    }
}
