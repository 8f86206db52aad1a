// Stand-in for Google Play services' Task: the in-process Data Layer stand-in completes each task at
// once, with a result or an error, so each listener runs as it is added.
package com.google.android.gms.tasks

/**
 * Listeners run at once; Play services posts them to the main thread.
 */
class Task<T>(private val result: T?, private val error: Exception?) {
    fun addOnSuccessListener(listener: (T) -> Unit) = apply {
        @Suppress("UNCHECKED_CAST")
        if (error == null) listener(result as T)
    }

    fun addOnFailureListener(listener: (Exception) -> Unit) = apply { error?.let(listener) }

    fun addOnCompleteListener(listener: (Task<T>) -> Unit) = apply { listener(this) }
}
