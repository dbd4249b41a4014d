/*
 * Runs each job end to end, in-process, against a fresh in-memory DataLayer. View model tests wait
 * with uiState.first for the state their launched job publishes, under a 9-second timeout. The
 * workers' doWork and the password save are awaited directly.
 */
package app

import androidx.work.*
import app.background.*
import com.ustadmobile.libcache.downloader.*
import data.DataLayer
import entryedit.*
import groupedit.*
import java.io.File
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlin.test.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import learningunit.*
import model.LearningUnitItem
import setpassword.*

class JobsTest {
    @Test
    fun pendingEditSavesTheNewestUnlessCollapsed() = runBlocking {
        // With end 0 the newest selection is collapsed, and the test expects nothing saved, not
        // even the older "a". With end 1 it expects "b" with Selection(0, 1). Both cases expect
        // completed.
        for (end in 0..1) {
            val task = PendingEditTask(EditStore())
            task.edit("a", Selection(0, 1))
            task.edit("b", Selection(0, end))
            task.run()
            assertEquals(("b" to Selection(0, 1)).takeIf { end > 0 } to true, task.editStore?.saved to task.completed)
        }
    }

    @Test(timeout = 9000)
    fun learningUnitEditorCreatesTheUnitAndCountsItsItems() = runBlocking {
        val item = LearningUnitItem("cat", "chat")
        val dataLayer = DataLayer()
        // A null uid makes this a new unit, and first suspends until the init job publishes it.
        val state = LearningUnitEditViewModel(LearningUnitEditArgs(null, item), dataLayer).uiState.first { it.entity.data != null }
        val unit = state.entity.data!!
        assertEquals(listOf(item), unit.items)
        // observeLearningUnitInfo reacts to this new map; the unit's one item gives a count of 1.
        dataLayer.learningUnits.value = mapOf(unit.uid to unit)
        assertEquals(1, state.learningUnitInfoFlow(unit).first { it != null })
    }

    @Test(timeout = 9000)
    fun groupEditorMakesCodesThenKeepsTheLoadedGroup() = runBlocking {
        val dataLayer = DataLayer()
        val group = GroupEditViewModel(GroupEditArgs(null), dataLayer).uiState.first { it.entity.data != null }.entity.data!!
        // Each code must be exactly six digits.
        assertTrue("${group.memberCode} ${group.leaderCode}".matches(Regex("\\d{6} \\d{6}")))
        dataLayer.groups["g"] = group
        val savedState = mutableMapOf<String, String>()
        // The first pass loads "g" from the map and keeps it in savedState. After the map is
        // cleared, the second pass can only get the group from savedState.
        repeat(2) {
            assertEquals(group, GroupEditViewModel(GroupEditArgs("g"), dataLayer, savedState).uiState.first { it.entity.data != null }.entity.data)
            dataLayer.groups.clear()
        }
    }

    @Test
    fun downloadWorkersCopyTheJobsFiles() = runBlocking {
        // The manifest's only line is its own file URI, so the job copies the manifest into the
        // cache.
        val manifest = File.createTempFile("job", "").apply { writeText("${toURI()}") }
        val jobs = mapOf(7 to DownloadJob("${manifest.toURI()}"))
        val params = WorkerParameters(Data(mapOf("jobUid" to 7)))
        PinPublicationPrepareUseCaseWorker(params, PinPublicationPrepareUseCase(jobs)).doWork()
        // The cache directory is the manifest path plus "c", and the copy keeps the manifest's
        // file name.
        RunDownloadJobUseCaseWorker(params, RunDownloadJobUseCase(jobs, File("${manifest}c"))).doWork()
        assertTrue(File("${manifest}c", manifest.name).exists())
    }

    @Test
    fun setPasswordStoresTheHashThenFinishes() = runBlocking {
        val dataLayer = DataLayer()
        val viewModel = SetPasswordViewModel(SetPasswordArgs("p"), lazy { dataLayer })
        viewModel.onPasswordChanged("secret")
        viewModel.onClickSave().join()
        val stored = dataLayer.passwordCredentials.getValue("p")
        // Rebuilds the expected hash with PBKDF2WithHmacSHA1, 10000 iterations and a 512-bit key,
        // using the bytes of the stored salt string as salt.
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(PBEKeySpec("secret".toCharArray(), stored.salt.toByteArray(), 10000, 512))
        assertEquals(hash.encoded.joinToString("") { "%02x".format(it) } to ("password_set_result" to true), stored.hash to viewModel.result.value)
    }

    @Test(timeout = 9000)
    fun newEntryTakesTheArgs() = runBlocking {
        val state = EntryEditViewModel(EntryEditArgs(null, "W", "R", "FOLDER"), DataLayer()).uiState.first { it.createNewEntryState.data != null }
        // The string "FOLDER" must become EntryType.FOLDER.
        assertEquals("W R FOLDER", state.createNewEntryState.data!!.run { "$title $description $contentTypeFlag" })
    }
}
