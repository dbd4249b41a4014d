/*
 * Buffers text edits with their selections and hands the task to SuspendTaskLambda to save the
 * newest one. EditStore keeps a single saved text and selection, and its mutex runs save blocks
 * one at a time. JobsTest expects run to save the newest edit unless its selection is collapsed,
 * saving nothing in that case, not even an older edit, and to set completed either way.
 */
package app.background

import kotlinx.coroutines.*
import kotlinx.coroutines.sync.*

data class Selection(val start: Int, val end: Int) {
    val collapsed get() = start == end
}

class EditStore(val dispatcher: CoroutineDispatcher = Dispatchers.IO) {
    private val mutex = Mutex()
    var saved: Pair<String, Selection>? = null

    fun save(text: String, selection: Selection) { saved = text to selection }

    suspend fun runSave(block: suspend () -> Unit) = mutex.withLock { block() }
}

class PendingEditTask(val editStore: EditStore?) {
    private val queue = mutableListOf<Pair<String, Selection>>()
    var pendingEdit: Pair<String, Selection>? = null
    var completed = false

    fun edit(text: String, selection: Selection) { queue += text to selection }

    fun flush() {
        // An empty queue gives null, so flushing with no edits clears pendingEdit; edits "a" then
        // "b" leave "b".
        pendingEdit = queue.lastOrNull()
        queue.clear()
    }

    suspend fun run() = SuspendTaskLambda(this, 0).invokeSuspend(Unit)
}
