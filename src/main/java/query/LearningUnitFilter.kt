/*
 * Search criteria for learning units: optional text and a searchFields Int.
 */
package query

data class LearningUnitFilter(val searchText: String?, val searchFields: Int)
