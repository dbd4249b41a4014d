/*
 * Editor state for one learning unit. Construction launches SuspendTaskLambda index 1, which
 * JobsTest expects to publish a new unit holding args.initialItem and a learningUnitInfoFlow that
 * reports item counts. Counts live in itemCounts, which observeLearningUnitInfo rebuilds from
 * dataLayer.learningUnits on every change and learningUnitInfoFlowFor reads per uid.
 */
package learningunit

import androidx.lifecycle.viewModelScope
import app.background.SuspendTaskLambda
import data.*
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import model.*
import viewmodel.EntityEditViewModel

data class LearningUnitEditArgs(val existingEntityUid: String?, val initialItem: LearningUnitItem?)

data class LearningUnitEditUiState(
    val entity: DataLoadState<LearningUnit> = DataLoadState(),
    val learningUnits: List<LearningUnit> = emptyList(),
    val learningUnitInfoFlow: (LearningUnit) -> Flow<Int?> = { emptyFlow() }
)

class LearningUnitEditViewModel(val args: LearningUnitEditArgs, val dataLayer: DataLayer, savedState: MutableMap<String, String> = mutableMapOf()) :
    EntityEditViewModel(args.existingEntityUid, savedState) {
    internal val _uiState = MutableStateFlow(LearningUnitEditUiState())
    val uiState = _uiState.asStateFlow()
    // Maps a unit's uid to its number of items, and stays empty until observeLearningUnitInfo
    // collects.
    private val itemCounts = MutableStateFlow<Map<String, Int>>(emptyMap())

    init { viewModelScope.launch { SuspendTaskLambda(this@LearningUnitEditViewModel, 1).invokeSuspend(Unit) } }

    fun loadLearningUnitFromDb() = dataLayer.learningUnits.value[entityUid]

    fun onEntityLoaded(entity: LearningUnit?, units: List<LearningUnit>) = _uiState.update {
        // Drops the edited unit from the list so it is not offered as one of its own; with a null
        // entity every unit stays.
        it.copy(entity = DataLoadState(entity), learningUnits = units.filter { unit -> unit.uid != entity?.uid })
    }

    // Emits null while the uid has no count, for example before the unit reaches dataLayer.
    fun learningUnitInfoFlowFor(unit: LearningUnit) = itemCounts.map { it[unit.uid] }

    suspend fun observeLearningUnitInfo() {
        // Collecting a StateFlow never completes, so this suspends until its coroutine is
        // cancelled and needs a coroutine of its own.
        dataLayer.learningUnits.collect { units -> itemCounts.value = units.mapValues { it.value.items.size } }
    }
}
