/*
 * Dispatches on taskIndex to one of seven bodies. Each body casts payload to the type its task
 * expects and runs its work with that object as receiver. Three bodies prepare edit screen state:
 * each either loads an existing entity through loadEntity or builds a new one in _uiState. Two
 * pass a jobUid from worker input data to a use case, one hashes and stores a password, and one
 * flushes and saves a pending edit. The result argument is never read, and every normal return
 * yields Unit.
 */
package app.background

import androidx.lifecycle.viewModelScope
import com.ustadmobile.libcache.downloader.PinPublicationPrepareUseCaseWorker
import com.ustadmobile.libcache.downloader.RunDownloadJobUseCaseWorker
import common.dataOrNull
import common.generateSalt
import data.DataLoadParams
import data.DataLoadState
import encoding.to16HexString
import entryedit.EntryEditViewModel
import groupedit.GroupEditViewModel
import io.github.aakira.napier.Napier
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import java.security.SecureRandom
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import learningunit.LearningUnitEditViewModel
import model.Entry
import model.EntryType
import model.Group
import model.GroupStatus
import model.LearningUnit
import model.LearningUnitItem
import model.PasswordCredential
import query.LearningUnitFilter
import setpassword.SetPasswordViewModel
import viewmodel.loadEntity

/**
 * Runs one of several suspend tasks on [payload]; [taskIndex] selects which task.
 */
class SuspendTaskLambda(private val payload: Any?, private val taskIndex: Int) {

    /**
     * If payload's type does not match the selected task, the as cast throws ClassCastException
     * before any work runs. Exceptions other than those caught in task 5 propagate to the caller.
     */
    suspend fun invokeSuspend(result: Any?): Any? {
        when (taskIndex) {
            0 ->
                with(payload as PendingEditTask) {
                    // flush runs before pendingEdit is read, so the save below sees whatever flush
                    // leaves there. completed is set even when nothing is saved or editStore is
                    // null.
                    flush()
                    pendingEdit?.also { (text, selection) ->
                        editStore?.also { store ->
                            // Nothing is saved for empty text or a collapsed selection
                            if (text.isNotEmpty() && !selection.collapsed) {
                                // The save runs on the store's own dispatcher, and this coroutine
                                // suspends until it returns, so completed is set only after the
                                // save finishes.
                                withContext(store.dispatcher) {
                                    store.runSave { store.save(text, selection) }
                                }
                            }
                        }
                    }

                    this.completed = true
                }

            1 ->
                with(payload as LearningUnitEditViewModel) {
                    val loadResult = dataLayer.learningUnitDataSource().list(
                        DataLoadParams(3),
                        LearningUnitFilter(null, 3)
                    )
                    // A failed or empty load leaves units as an empty list. The same list feeds
                    // both the UI state and onEntityLoaded below.
                    val units: List<LearningUnit> = loadResult.dataOrNull() ?: emptyList()
                    _uiState.update {
                        it.copy(
                            learningUnits = units,
                            learningUnitInfoFlow = ::learningUnitInfoFlowFor
                        )
                    }

                    // With an existing uid, the entity comes from loadEntity through the given
                    // callbacks. Otherwise a new unit is built in memory.
                    if (args.existingEntityUid != null) {
                        loadEntity(
                            json = json,
                            serializer = LearningUnit.serializer(),
                            onLoadFromDb = { loadLearningUnitFromDb() },
                            onSetFieldsFromEntity = { entity -> onEntityLoaded(entity, units) }
                        )
                    } else {
                        _uiState.update {
                            val initialItem = args.initialItem
                            val items = if (initialItem != null) {
                                // An initial item becomes the new unit's only item, with its
                                // primary and secondary copied into one LearningUnitItem. Without
                                // one, the unit starts with no items.
                                listOf(LearningUnitItem(initialItem.primary, initialItem.secondary))
                            } else {
                                emptyList()
                            }
                            // Both timestamp arguments call Clock.System.now() separately, so the
                            // two values can differ slightly.
                            val unit = LearningUnit(
                                entityUid, "", "", null, emptyList(), items,
                                Clock.System.now(), Clock.System.now()
                            )
                            it.copy(entity = DataLoadState(data = unit))
                        }
                    }

                    // launch returns at once, so invokeSuspend finishes without waiting for
                    // observeLearningUnitInfo. The observer runs for as long as viewModelScope
                    // lives.
                    viewModelScope.launch {
                        observeLearningUnitInfo()
                    }
                }

            2 ->
                with(payload as GroupEditViewModel) {
                    if (args.existingEntityUid != null) {
                        loadEntity(
                            json = json,
                            serializer = Group.serializer(),
                            onLoadFromDb = { loadGroupFromDb() },
                            onSetFieldsFromEntity = { entity -> onEntityLoaded(entity) }
                        )
                    } else {
                        _uiState.update {
                            // Two random codes of six digits, padded with leading zeros
                            val codeRandom = SecureRandom()
                            // nextInt(1000000) yields 0 to 999999, so a draw of 4821 becomes
                            // "004821". The two codes are drawn independently and may be equal.
                            val group = Group(
                                entityUid, "", GroupStatus.ACTIVE, "",
                                Clock.System.now(), Clock.System.now(),
                                codeRandom.nextInt(1000000).toString().padStart(6, '0'),
                                codeRandom.nextInt(1000000).toString().padStart(6, '0')
                            )
                            it.copy(entity = DataLoadState(data = group))
                        }
                    }
                }

            3 -> with(payload as PinPublicationPrepareUseCaseWorker) {
                // A missing jobUid key yields 0, which is passed on unchanged.
                pinPublicationPrepareUseCase(inputData.getInt("jobUid", 0))
            }

            4 -> with(payload as RunDownloadJobUseCaseWorker) {
                runDownloadJobUseCase(inputData.getInt("jobUid", 0))
            }

            5 -> with(payload as SetPasswordViewModel) {
                try {
                    val credentialDao = dataLayer.value.passwordCredentialDao()
                    val newPassword = uiState.value.password
                    val salt = generateSalt()
                    // PBEKeySpec takes the password chars, the salt bytes, 10000 iterations and a
                    // 512-bit key length. The algorithm name, the salt and both numbers are stored
                    // in the credential alongside the hash.
                    val keySpec = PBEKeySpec(
                        newPassword.toCharArray(), salt.toByteArray(),
                        10000, 512
                    )
                    val keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    val now = Clock.System.now()
                    // The derived key's encoded bytes are turned into a hex string by
                    // to16HexString before storing.
                    val hashedPass = keyFactory.generateSecret(keySpec).encoded
                        .to16HexString()
                    // upsert receives a one-element list keyed by args.personGuid, with now as
                    // both timestamps.
                    credentialDao.upsert(
                        listOf(
                            PasswordCredential(
                                args.personGuid, now, now, "PBKDF2WithHmacSHA1",
                                hashedPass, salt, 10000, 512
                            )
                        )
                    )
                } catch (c: Throwable) {
                    Napier.e("Error saving password", c)
                    // Any failure while reading, hashing or storing returns early, so
                    // finishWithResult is not called.
                    return Unit
                }

                // finishWithResult runs only after a successful upsert. If it fails, the error is
                // logged with the same message and does not propagate.
                try { finishWithResult("password_set_result", true) } catch (e: Throwable) { Napier.e("Error saving password", e) }
            }

            else ->
                with(payload as EntryEditViewModel) {
                    // Reached for every taskIndex other than 0 to 5, including negative values.
                    if (args.existingEntityUid != null) {
                        loadEntity(
                            json = json,
                            serializer = Entry.serializer(),
                            onLoadFromDb = { loadEntryFromDb() },
                            onSetFieldsFromEntity = { entity -> onEntityLoaded(entity) }
                        )
                    } else {
                        _uiState.update {
                            // EntryType.valueOf throws IllegalArgumentException if args.entryType
                            // is not an exact constant name, and that exception propagates out of
                            // the update.
                            val newEntry = Entry(
                                nodeGuid = entityUid,
                                title = args.title,
                                description = args.description,
                                contentTypeFlag = EntryType.valueOf(args.entryType)
                            )
                            it.copy(createNewEntryState = DataLoadState(data = newEntry))
                        }
                    }
                }
        }
        // Also ends tasks 3 and 4, whose use case results are discarded.
        return Unit
    }
}
