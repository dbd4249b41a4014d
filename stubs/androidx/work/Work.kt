// Stand-in for WorkManager (androidx.work), which runs only on Android.
package androidx.work

class Data(private val values: Map<String, Any>) {
    fun getInt(key: String, defaultValue: Int) = values[key] as? Int ?: defaultValue
}

class WorkerParameters(val inputData: Data)

abstract class CoroutineWorker(params: WorkerParameters) {
    val inputData = params.inputData

    abstract suspend fun doWork(): Result

    object Result { fun success() = this }
}
