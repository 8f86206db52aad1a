// Stand-in for androidx.wear's RemoteActivityHelper, which no registry here serves: the intent is
// handed to the target node of the in-process Data Layer stand-in, or to every connected node when
// none is named; a node that is not connected gets nothing.
package androidx.wear.remote.interactions

import android.content.Context
import android.content.Intent
import com.google.android.gms.wearable.Wearable
import java.util.concurrent.Executor

class RemoteActivityHelper(context: Context, executor: Executor) {
    /**
     * Returns nothing here; the library's version returns a future for the outcome.
     */
    fun startRemoteActivity(targetIntent: Intent, targetNodeId: String? = null) {
        val nodes = targetNodeId?.let(::listOf) ?: Wearable.connectedNodeIds.toList()
        nodes.filter { it in Wearable.connectedNodeIds }
            .forEach { Wearable.activities.getOrPut(it) { mutableListOf() } += targetIntent }
    }
}
