// Stand-in for the Android host: runs the job the first argument names and prints its result.
package app

import androidx.work.*
import app.background.*
import com.ustadmobile.libcache.downloader.*
import data.DataLayer
import entryedit.*
import groupedit.*
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import learningunit.*
import model.LearningUnitItem
import setpassword.*

fun main(args: Array<String>) = runBlocking<Unit> {
    val dataLayer = DataLayer()
    when (args[0]) {
        "entry" -> println(EntryEditViewModel(EntryEditArgs(null, args[1], args[2], args[3]), dataLayer).uiState.first { it.createNewEntryState.data != null })
        "group" -> println(GroupEditViewModel(GroupEditArgs(null), dataLayer).uiState.first { it.entity.data != null })
        "unit" -> println(LearningUnitEditViewModel(LearningUnitEditArgs(null, LearningUnitItem(args[1], args[2])), dataLayer).uiState.first { it.entity.data != null }.entity)
        "password" -> SetPasswordViewModel(SetPasswordArgs(args[1]), lazy { dataLayer }).apply {
            onPasswordChanged(args[2])
            onClickSave().join()
            println("${result.value} ${dataLayer.passwordCredentials}")
        }
        "edit" -> PendingEditTask(EditStore()).apply {
            edit(args[1], Selection(args[2].toInt(), args[3].toInt()))
            run()
            println("completed=$completed saved=${editStore?.saved}")
        }
        "download" -> {
            val jobs = mapOf(1 to DownloadJob(args[1]))
            val params = WorkerParameters(Data(mapOf("jobUid" to 1)))
            // Both workers run here in sequence by calling doWork directly, so the prepare step
            // fills the job's URLs before the download reads them; real WorkManager instead
            // enqueues work requests and calls doWork itself.
            PinPublicationPrepareUseCaseWorker(params, PinPublicationPrepareUseCase(jobs)).doWork()
            RunDownloadJobUseCaseWorker(params, RunDownloadJobUseCase(jobs, File(args[2]))).doWork()
            File(args[2]).list()?.forEach(::println)
        }
    }
}
