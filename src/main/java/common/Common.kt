/*
 * Small helpers that read a load state's data and make a random 16-byte salt, written as 32 hex
 * characters.
 */
package common

import data.DataLoadState
import encoding.to16HexString
import java.security.SecureRandom

fun <T> DataLoadState<T>.dataOrNull() = data

fun generateSalt(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }.to16HexString()
