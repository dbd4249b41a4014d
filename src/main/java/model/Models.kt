/*
 * Plain records for the data layer. Entry, Group, LearningUnit and LearningUnitItem are
 * @Serializable, which loadEntity needs to keep an entity in savedState as JSON. Their Instant
 * fields come from kotlinx-datetime, which supplies a serializer for them. PasswordCredential has
 * no serializer and is kept in DataLayer's passwordCredentials map.
 */
package model

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

enum class EntryType { FOLDER, CONTENT }

@Serializable
data class Entry(val nodeGuid: String, val title: String, val description: String, val contentTypeFlag: EntryType)

enum class GroupStatus { ACTIVE }

@Serializable
data class Group(
    val uid: String, val name: String, val status: GroupStatus, val description: String,
    val created: Instant, val lastModified: Instant, val memberCode: String, val leaderCode: String
)

@Serializable
data class LearningUnitItem(val primary: String, val secondary: String)

@Serializable
data class LearningUnit(
    val uid: String, val title: String, val description: String, val imageUri: String?,
    val prerequisiteUids: List<String>, val items: List<LearningUnitItem>, val created: Instant, val lastModified: Instant
)

data class PasswordCredential(
    val personGuid: String, val created: Instant, val lastModified: Instant, val algorithm: String,
    val hash: String, val salt: String, val iterations: Int, val keyLength: Int
)
