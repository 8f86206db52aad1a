// Stand-in for Google Play services' Wear Data Layer, which no machine here has, and for the phone
// on its other side: only the members the app calls, run in process. The phone side connects and
// disconnects nodes in connectedNodeIds and reads what reached each node.
package com.google.android.gms.wearable

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.IBinder
import com.google.android.gms.tasks.Task

object Wearable {
    val connectedNodeIds = LinkedHashSet<String>()

    /** Per node: the messages it took (path and bytes) and the activities it was asked to start. */
    val messages = HashMap<String, MutableList<Pair<String, ByteArray>>>()
    val activities = HashMap<String, MutableList<Intent>>()

    fun getNodeClient(context: Context) = NodeClient()

    fun getMessageClient(context: Context) = MessageClient()
}

class Node(val id: String)

class NodeClient {
    val connectedNodes: Task<List<Node>>
        get() = Task(Wearable.connectedNodeIds.map(::Node), null)
}

class MessageClient {
    fun sendMessage(nodeId: String, path: String, data: ByteArray): Task<Int> {
        if (nodeId !in Wearable.connectedNodeIds) {
            // Play services reports a node that is not connected with an ApiException, not this
            // exception.
            return Task(null, IllegalStateException("node $nodeId is not connected"))
        }
        val taken = Wearable.messages.getOrPut(nodeId) { mutableListOf() }
        taken += path to data
        // Gives the count of messages the node holds; Play services gives a request id.
        return Task(taken.size, null)
    }
}

class DataMap {
    private val values = HashMap<String, Any>()

    fun putBoolean(key: String, value: Boolean) { values[key] = value }
    fun putInt(key: String, value: Int) { values[key] = value }
    fun putLong(key: String, value: Long) { values[key] = value }
    fun putString(key: String, value: String) { values[key] = value }

    fun getBoolean(key: String, default: Boolean) = values[key] as? Boolean ?: default
    fun getInt(key: String, default: Int) = values[key] as? Int ?: default
    fun getLong(key: String, default: Long) = values[key] as? Long ?: default
    fun getString(key: String) = values[key] as? String
}

class DataItem(val uri: Uri, val dataMap: DataMap)

class DataMapItem private constructor(val dataMap: DataMap) {
    companion object {
        fun fromDataItem(item: DataItem) = DataMapItem(item.dataMap)
    }
}

class DataEvent(val type: Int, val dataItem: DataItem) {
    companion object {
        const val TYPE_CHANGED = 1
        const val TYPE_DELETED = 2
    }
}

class DataEventBuffer(events: List<DataEvent>) : Iterable<DataEvent> by events

abstract class WearableListenerService : Service() {
    /**
     * Returns null here; Play services binds this service to deliver Data Layer events.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onDataChanged(events: DataEventBuffer) {}
}
