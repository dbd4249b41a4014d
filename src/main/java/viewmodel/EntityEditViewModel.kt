/*
 * Base for the editor view models. It fixes entityUid and provides savedState and a Json instance,
 * which loadEntity uses to prefer a saved copy of the entity over the database one.
 */
package viewmodel

import androidx.lifecycle.ViewModel
import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

abstract class EntityEditViewModel(existingEntityUid: String?, val savedState: MutableMap<String, String>) : ViewModel() {
    /**
     * A new entity gets a random UUID per view model instance, so it has an id before it is ever
     * saved.
     */
    val entityUid: String = existingEntityUid ?: UUID.randomUUID().toString()
    val json = Json
}

/** Takes the entity from savedState["entity"], else from the db, and keeps it there. */
suspend fun <T : Any> EntityEditViewModel.loadEntity(
    json: Json, serializer: KSerializer<T>, onLoadFromDb: suspend () -> T?, onSetFieldsFromEntity: (T?) -> Unit
) {
    // Text that does not decode to T makes decodeFromString throw, and onLoadFromDb is then not
    // reached.
    val entity = savedState["entity"]?.let { json.decodeFromString(serializer, it) } ?: onLoadFromDb()
    // Nothing is written for null, so a later call still asks the database.
    if (entity != null) savedState["entity"] = json.encodeToString(serializer, entity)
    onSetFieldsFromEntity(entity)
}
