/*
 * Editor state for one entry. Construction launches SuspendTaskLambda with index 6 in
 * viewModelScope, and uiState holds an empty DataLoadState until onEntityLoaded publishes an
 * entry. JobsTest expects a new entry to carry the title, description and type from the args.
 */
package entryedit

import androidx.lifecycle.viewModelScope
import app.background.SuspendTaskLambda
import data.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import model.Entry
import viewmodel.EntityEditViewModel

data class EntryEditArgs(val existingEntityUid: String?, val title: String, val description: String, val entryType: String)

data class EntryEditUiState(val createNewEntryState: DataLoadState<Entry> = DataLoadState())

class EntryEditViewModel(val args: EntryEditArgs, val dataLayer: DataLayer, savedState: MutableMap<String, String> = mutableMapOf()) :
    EntityEditViewModel(args.existingEntityUid, savedState) {
    internal val _uiState = MutableStateFlow(EntryEditUiState())
    val uiState = _uiState.asStateFlow()

    init { viewModelScope.launch { SuspendTaskLambda(this@EntryEditViewModel, 6).invokeSuspend(Unit) } }

    /**
     * Null when no entry is stored under entityUid, as with a freshly generated uid.
     */
    fun loadEntryFromDb() = dataLayer.entries[entityUid]

    /**
     * Copies the current state so only createNewEntryState changes; passing null publishes an
     * empty load state.
     */
    fun onEntityLoaded(entity: Entry?) = _uiState.update { it.copy(createNewEntryState = DataLoadState(entity)) }
}
