/*
 * Keeps all data in memory. DataLayer owns one map per kind, with learning units inside a
 * MutableStateFlow so collectors see each new map. Its factory methods wrap those same map
 * objects, so writes through a DAO show up directly in DataLayer.
 */
package data

import kotlinx.coroutines.flow.MutableStateFlow
import model.*
import query.LearningUnitFilter

data class DataLoadParams(val limit: Int)

data class DataLoadState<T>(val data: T? = null)

class LearningUnitDataSource(private val units: MutableStateFlow<Map<String, LearningUnit>>) {
    /** Newest first; [filter] is unused, as no caller searches. */
    fun list(params: DataLoadParams, filter: LearningUnitFilter) =
        DataLoadState(units.value.values.sortedByDescending { it.lastModified }.take(params.limit))
}

class PasswordCredentialDao(private val credentials: MutableMap<String, PasswordCredential>) {
    /**
     * Keyed by personGuid, so an existing credential is replaced, and within one list the last
     * item for a guid wins.
     */
    fun upsert(list: List<PasswordCredential>) = list.forEach { credentials[it.personGuid] = it }
}

class DataLayer {
    /**
     * Readers observe this flow, so changes must assign a new map to value, since the map itself
     * is read-only.
     */
    val learningUnits = MutableStateFlow<Map<String, LearningUnit>>(emptyMap())
    val groups = mutableMapOf<String, Group>()
    val entries = mutableMapOf<String, Entry>()
    val passwordCredentials = mutableMapOf<String, PasswordCredential>()

    fun learningUnitDataSource() = LearningUnitDataSource(learningUnits)

    fun passwordCredentialDao() = PasswordCredentialDao(passwordCredentials)
}
