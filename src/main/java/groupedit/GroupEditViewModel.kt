/*
 * Editor state for one group, filled by the job launched at construction with SuspendTaskLambda
 * index 2. JobsTest expects a new group to get six-digit member and leader codes. It also expects
 * an existing group to be read from dataLayer.groups once and afterwards from savedState.
 */
package groupedit

import androidx.lifecycle.viewModelScope
import app.background.SuspendTaskLambda
import data.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import model.Group
import viewmodel.EntityEditViewModel

data class GroupEditArgs(val existingEntityUid: String?)

data class GroupEditUiState(val entity: DataLoadState<Group> = DataLoadState())

class GroupEditViewModel(val args: GroupEditArgs, val dataLayer: DataLayer, savedState: MutableMap<String, String> = mutableMapOf()) :
    EntityEditViewModel(args.existingEntityUid, savedState) {
    internal val _uiState = MutableStateFlow(GroupEditUiState())
    val uiState = _uiState.asStateFlow()

    init { viewModelScope.launch { SuspendTaskLambda(this@GroupEditViewModel, 2).invokeSuspend(Unit) } }

    /**
     * Null for an unknown uid, including the random one a new group gets.
     */
    fun loadGroupFromDb() = dataLayer.groups[entityUid]

    fun onEntityLoaded(entity: Group?) = _uiState.update { it.copy(entity = DataLoadState(entity)) }
}
